/*
 * Declares a ViewModel for transferring money that holds no state or logic.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.ViewModel

class TransferMoneyViewModel : ViewModel() {
}
