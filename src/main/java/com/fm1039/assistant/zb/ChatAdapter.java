/*
 * Renders Chat entries as list rows, each a single TextView built from spans. A row holds an
 * optional phone icon when from is 1, then the sender name, then ": ", then the message with :emNN
 * codes replaced by emoticon images. getIconTable lazily fills one static map from the fifteen
 * codes :em01 to :em15 to drawables, shared by every adapter instance. The adapter reads the list
 * it was given directly, so later changes to that list show up after the adapter is notified.
 */
package com.fm1039.assistant.zb;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fm1039.assistant.wz.R;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * 广播聊天适配器
 */
public class ChatAdapter extends BaseAdapter {
	
	private LayoutInflater inflater;
	
	private ArrayList<Chat> list;
	
	public ChatAdapter(LayoutInflater inflater, ArrayList<Chat> list) {
		this.inflater = inflater;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids do not stay with an entry when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Chat chat = list.get(position);
		View view = inflater.inflate(R.layout.layout_chat_item, parent, false);
		TextView text = (TextView)view.findViewById(R.id.text_chat_item);
		text.setText("");
		SpannableStringBuilder builder = new SpannableStringBuilder();
		if (chat.getFrom() == 1) {
			// The sender icon is 16dp square, converted to pixels; at density 1.5 that gives 24px.
			int length = Constant.dip2px(inflater.getContext(), 16);
			Drawable d = 
				inflater.getContext().getResources().getDrawable(R.drawable.image_chat_icon_mobile);
			d.setBounds(0, 0, length, length);
			// The ImageSpan covers these four placeholder characters, hence the range 0 to 4.
			SpannableString ss = new SpannableString("icon");
			ImageSpan is = new ImageSpan(d, ImageSpan.ALIGN_BASELINE);
			ss.setSpan(is, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			builder.append(ss);
		}
		builder.append(chat.getName());
		builder.append(": ");
		String message = chat.getMessage();
		// Each pass appends the text before the next ":em" and consumes one candidate code of
		// three or five characters. At least three characters go each pass, so the loop always
		// ends. For example, "hi:em03x" appends "hi", then an image for ":em03", then "x".
		while (true) {
			int index = message.indexOf(":em");
			if (index >= 0) {
				builder.append(message.substring(0, index));
				message = message.substring(index);
				String icon;
				try {
					// A code is taken as five characters. When fewer than five remain, substring
					// throws and only ":em" is consumed.
					icon = message.substring(0, 5);
				}
				catch (Exception e) {
					icon = message.substring(0, 3);
				}
				if (getIconTable().containsKey(icon)) {
					Drawable drawable = 
						inflater.getContext().getResources().getDrawable(getIconTable().get(icon));
					// Emoticons are drawn at the drawable's intrinsic size, unlike the sender
					// icon, which is fixed at 16dp.
					drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
					SpannableString spannable = new SpannableString("icon");
					ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);
					spannable.setSpan(span, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					builder.append(spannable);
				}
				else {
					// An unknown code such as ":em99", or a bare ":em", stays in the text as
					// written.
					builder.append(icon);
				}
				message = message.substring(icon.length());
			} else {
				builder.append(message);
				break;
			}
		}
		text.append(builder.subSequence(0, builder.length()));
		// LinkMovementMethod lets clickable spans in the text respond to taps.
		text.setMovementMethod(LinkMovementMethod.getInstance());
		return view;
	}

	private static Hashtable<String, Integer> IconTable;
	
	private static final Hashtable<String, Integer> getIconTable() {
		if (IconTable == null) {
			IconTable = new Hashtable<String, Integer>();
			IconTable.put(":em01", R.drawable.image_chat_icon_01);
			IconTable.put(":em02", R.drawable.image_chat_icon_02);
			IconTable.put(":em03", R.drawable.image_chat_icon_03);
			IconTable.put(":em04", R.drawable.image_chat_icon_04);
			IconTable.put(":em05", R.drawable.image_chat_icon_05);
			IconTable.put(":em06", R.drawable.image_chat_icon_06);
			IconTable.put(":em07", R.drawable.image_chat_icon_07);
			IconTable.put(":em08", R.drawable.image_chat_icon_08);
			IconTable.put(":em09", R.drawable.image_chat_icon_09);
			IconTable.put(":em10", R.drawable.image_chat_icon_10);
			IconTable.put(":em11", R.drawable.image_chat_icon_11);
			IconTable.put(":em12", R.drawable.image_chat_icon_12);
			IconTable.put(":em13", R.drawable.image_chat_icon_13);
			IconTable.put(":em14", R.drawable.image_chat_icon_14);
			IconTable.put(":em15", R.drawable.image_chat_icon_15);
		}
		return IconTable;
	}
}
