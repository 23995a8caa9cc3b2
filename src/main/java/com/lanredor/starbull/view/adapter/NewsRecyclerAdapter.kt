/*
 * Shows feed articles in a RecyclerView, one row per Article with its title, description and
 * publication date. The adapter owns a mutable list. setData replaces that list wholesale and then
 * redraws every row. A tap on a row is passed to the click listener with the article and its
 * position.
 */
package com.lanredor.starbull.view.adapter

import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.lanredor.starbull.databinding.NewsItemBinding
import com.lanredor.starbull.interfaces.NewsCellClickListener
import com.prof.rssparser.Article

class NewsRecyclerAdapter(
    private var articles: ArrayList<Article> = ArrayList(),
    var recyclerView: RecyclerView,
    private val cellClickListener: NewsCellClickListener
)
    : RecyclerView.Adapter<NewsRecyclerAdapter.NewsItemViewHolder>() {


    class NewsItemViewHolder(private val itemBinding: NewsItemBinding)
        : RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(article: Article) {
            itemBinding.tvTitle.text = article.title
            itemBinding.tvDesc.text = article.description
            itemBinding.tvDate.text = article.pubDate
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsItemViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        val itemBinding = NewsItemBinding.inflate(layoutInflater, parent, false)
        return NewsItemViewHolder(itemBinding)
    }

    override fun getItemCount(): Int {
        return articles.size
    }

    override fun onBindViewHolder(holder: NewsItemViewHolder, position: Int) {
        // The position is captured here. The click handler below looks the article up again in the
        // list when the tap happens, not when the row is bound.
        val article = articles[position]
        holder.bind(article)
        holder.itemView.apply {
            setOnClickListener {
                cellClickListener.onCellClickListener(articles[position], position)
            }
        }
    }

    fun setData(list: List<Article>) {
        // Copied first: the caller may pass the adapter's own list.
        val newArticles = list.toList()
        this.articles.clear()
        this.articles.addAll(newArticles)
        // No diff is computed, so every visible row is rebound, even when most of the articles are
        // unchanged.
        notifyDataSetChanged()
    }
}
