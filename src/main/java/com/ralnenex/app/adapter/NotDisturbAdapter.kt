/*
 * Shows do-not-disturb periods as rows with a time range, a name and an on/off switch, and
 * forwards row taps and switch toggles to an OnNotDisturbActionListener. The adapter itself is the
 * click and checked-change listener for every row. It finds out which row fired by reading back
 * the position that binding stored in the view's tag. Until a listener is registered through
 * setOnNotDisturbActionListener, events are dropped by the safe calls.
 */
package com.ralnenex.app.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.ralnenex.app.R
import com.ralnenex.app.model.NotDisturb

class NotDisturbAdapter(private val mContext: Context, private val mData: ArrayList<NotDisturb>) : RecyclerView.Adapter<NotDisturbAdapter.MyHolder>(), View.OnClickListener,
    CompoundButton.OnCheckedChangeListener {

    private var mListener: OnNotDisturbActionListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        return MyHolder(LayoutInflater.from(mContext).inflate(R.layout.item_not_disturb, parent, false))
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val disturb = mData[position]
        holder.setContent(disturb)
        // Tags are rewritten on every bind because a recycled holder moves to other positions, and
        // onClick and onCheckedChanged read the position back from them.
        holder.llInfo.tag = position
        holder.llInfo.setOnClickListener(this)
        holder.mSwOnOff.tag = position
        // Detach the listener so restoring the switch state does not fire a callback
        holder.mSwOnOff.setOnCheckedChangeListener(null)
        holder.mSwOnOff.isChecked = disturb.switchOn
        holder.mSwOnOff.setOnCheckedChangeListener(this)
    }

    override fun onClick(v: View?) {
        val position = v?.tag as Int
        // Only the info area is handled, and clicks from any other view id do nothing.
        when(v?.id){
            R.id.item_not_disturb_ll_info->{mListener?.onNotDisturbEdit(position)}
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {

        val position = buttonView?.tag as Int
        // The adapter only reports the new state; it does not write it into mData, so the switchOn
        // value in the list changes only if the listener updates it.
        mListener?.onNotDisturbSwitch(position,isChecked)

    }

    inner class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var llInfo: View = itemView.findViewById(R.id.item_not_disturb_ll_info)
        var tvPeriod: TextView = itemView.findViewById(R.id.item_not_disturb_tv_period)
        var tvName: TextView = itemView.findViewById(R.id.item_not_disturb_tv_name)
        var mSwOnOff: Switch = itemView.findViewById(R.id.item_not_disturb_sw_on_off)

        fun setContent(item: NotDisturb) {
            // For example, a start of "22:00" and an end of "07:00" show as "22:00~07:00".
            tvPeriod.text = item.start+"~"+item.end
            tvName.text = item.name
        }
    }

    fun setOnNotDisturbActionListener(listener: OnNotDisturbActionListener) {
        mListener = listener
    }

    /**
     * Both callbacks receive the adapter position of the row, not the NotDisturb item, so the
     * receiver looks the item up in its own copy of the list.
     */
    interface OnNotDisturbActionListener {

        fun onNotDisturbEdit(position:Int)

        fun onNotDisturbSwitch(position:Int,switchOn:Boolean)

    }

}
