/*
 * A no-argument callback that forwards each call to the view model's cancelSequence().
 */
package com.renrivio.haku_x.mc3

class Mc3CancelSequenceFunction(private val vm: Mc3ViewModel) : () -> Unit {
    override fun invoke() {
        vm.cancelSequence()
    }
}
