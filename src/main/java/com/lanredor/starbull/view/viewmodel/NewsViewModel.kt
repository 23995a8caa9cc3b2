/*
 * Declares an empty ViewModel with no state or behaviour of its own.
 */
package com.lanredor.starbull.view.viewmodel

import androidx.lifecycle.ViewModel

class NewsViewModel : ViewModel()
