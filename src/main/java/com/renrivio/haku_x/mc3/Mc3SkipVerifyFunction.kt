/*
 * A no-argument callback that forwards each call to the view model's skipVerify().
 */
package com.renrivio.haku_x.mc3

class Mc3SkipVerifyFunction(private val vm: Mc3ViewModel) : () -> Unit {
    override fun invoke() {
        vm.skipVerify()
    }
}
