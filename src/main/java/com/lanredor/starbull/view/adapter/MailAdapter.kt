/*
 * Binds a list of Mail objects to RecyclerView rows and reports taps back through
 * MailCellClickListener. The adapter owns its list: setData copies the given mails in and redraws
 * every row, and onBindViewHolder and the click handler read from that same list. The holder's
 * bind sets each row's text, formatted date and read or unread styling.
 */
package com.lanredor.starbull.view.adapter

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lanredor.starbull.ATraderApp
import com.lanredor.starbull.data.AppManager
import com.lanredor.starbull.data.global.Constants
import com.lanredor.starbull.data.model.Mail
import com.lanredor.starbull.databinding.MailItemBinding
import com.lanredor.starbull.interfaces.MailCellClickListener
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * One row per mail: sender, subject and date. Unread mails get a bold sender and subject and a
 * dot in front.
 */
class MailAdapter(
    private val mails: ArrayList<Mail> = ArrayList(),
    private val cellClickListener: MailCellClickListener
) : RecyclerView.Adapter<MailAdapter.MailItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MailItemHolder {
        val binding = MailItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return MailItemHolder(binding)
    }

    override fun onBindViewHolder(holder: MailItemHolder, position: Int) {
        holder.bind(mails[position])
        // The click reads adapterPosition at tap time, not the position it was bound at, so a row
        // moved since binding still reports the mail now in its place.
        holder.itemView.setOnClickListener {
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                cellClickListener.onCellClickListener(mails[pos], pos)
            }
        }
    }

    override fun getItemCount(): Int {
        return mails.size
    }

    /**
     * Clears and refills the adapter's own list, so later changes to the caller's list do not
     * reach the adapter; notifyDataSetChanged rebinds every row.
     */
    fun setData(list: List<Mail>) {
        mails.clear()
        mails.addAll(list)
        notifyDataSetChanged()
    }

    inner class MailItemHolder(val itemBinding: MailItemBinding) :
        RecyclerView.ViewHolder(itemBinding.root) {

        fun bind(mail: Mail) {
            itemBinding.tvSender.text = mail.senderUsername
            itemBinding.tvSubject.text = mail.mailSubject

            // Mail dates come as "yyyy-MM-dd HH:mm:ss.SSS"; one that does not parse is shown as
            // it came.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH)
            itemBinding.tvDate.text = try {
                // AppManager formats the parsed date, honouring the hide-milliseconds preference,
                // which defaults to true when it is unset.
                AppManager.instance.formatSystemDateTime(
                    dateFormat.parse(mail.mailDate), 1, 3,
                    ATraderApp.prefs.pull(Constants.SELECTED_SERVER_HideMilliSecs, true)
                )
            } catch (e: ParseException) {
                mail.mailDate
            }

            // Every view is set in both branches, so a recycled holder that last showed an unread
            // mail is reset for a read one. INVISIBLE rather than GONE keeps the dot's space, so
            // read and unread rows line up.
            val style = if (mail.isRead) Typeface.NORMAL else Typeface.BOLD
            itemBinding.tvSender.setTypeface(null, style)
            itemBinding.tvSubject.setTypeface(null, style)
            itemBinding.vUnread.visibility = if (mail.isRead) View.INVISIBLE else View.VISIBLE
        }
    }
}
