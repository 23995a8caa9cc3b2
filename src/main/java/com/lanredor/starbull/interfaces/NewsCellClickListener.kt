/*
 * Callback that receives the clicked RSS parser Article and its list position.
 */
package com.lanredor.starbull.interfaces

import com.prof.rssparser.Article

interface NewsCellClickListener {
    fun onCellClickListener(article: Article, position: Int)
}
