/*
 * Declares DoTradeViewModel as a view model with no fields or methods.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.ViewModel

class DoTradeViewModel : ViewModel() {
}
