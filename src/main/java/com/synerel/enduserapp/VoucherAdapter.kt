package com.synerel.enduserapp

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat

/**
 * Voucher rows: number, time, item count and amount; search results also show the sub-user's name.
 */
class VoucherAdapter(
    private val items: List<Voucher>,
    private val onItemClick: (Voucher) -> Unit,
    private val onItemLongClick: (Voucher) -> Unit,
    private val showSubUserName: Boolean = false
) : RecyclerView.Adapter<VoucherAdapter.VH>() {

    class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tvVoucherNo: TextView = itemView.findViewById(R.id.tvVoucherNo)
        val tvSubUserName: TextView = itemView.findViewById(R.id.tvSubUserName)
        val tvCreatedAt: TextView = itemView.findViewById(R.id.tvCreatedAt)
        val tvAmount: TextView = itemView.findViewById(R.id.tvAmount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_voucher, parent, false)
        return VH(view)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        val item = items[position]
        holder.tvVoucherNo.text = "#" + String.format("%02d", item.voucherNo)
        holder.tvSubUserName.text = item.subUserName
        holder.tvSubUserName.visibility = if (showSubUserName) View.VISIBLE else View.GONE
        holder.tvCreatedAt.text = "${item.createdAt} (${item.itemCount})"
        holder.tvAmount.text = DecimalFormat("#,###").format(item.totalAmount) + " KS"
        holder.itemView.setOnClickListener { onItemClick(item) }
        holder.itemView.setOnLongClickListener { onItemLongClick(item); true }
    }

    override fun getItemCount() = items.size
}
