/*
 * Shows category tags as fixed-height cells with white text, plus a trailing "+" cell while there
 * are fewer than 16 tags. Tapping "+" opens a dialog, and its confirmed non-blank text goes to
 * addCategory on the hosting DocCatelogActivity. The adapter itself never changes its list.
 */
package com.quarator.emr.android.doctor.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.quarator.emr.android.doctor.activity.DocCatelogActivity;
import com.quarator.emr.client.android.R;

import java.util.ArrayList;

public class TagAdapter extends BaseAdapter
{
	private Context mContext;
	private ArrayList<String> mTags;
	public TagAdapter(Context context,ArrayList<String> tags)
	{
		mContext = context;
		mTags = tags;
	}
	
	public int getCount()
	{
		// Caps the grid at 16 cells. For example, 5 tags give 6 cells with "+" sixth, while 16 or
		// more tags give exactly 16 cells, showing the first 16 tags and no "+".
		return (mTags.size()>=16)?16:(mTags.size()+1);		
	}

	public Object getItem(int position)
	{
		// The "+" cell has no tag behind it, so its position maps to null.
		return (mTags.size()>=16)?mTags.get(position):((position<mTags.size())?mTags.get(position):null);		
	}

	public long getItemId(int position)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each call builds a new view and ignores convertView; the height of 90 is in pixels.
		if(mTags.size()>=16)
		{
			TextView tv = new TextView(mContext);
			tv.setText(mTags.get(position));
			tv.setBackgroundResource(R.drawable.tagroundcorner);
			tv.setGravity(Gravity.CENTER);
			tv.setTextColor(mContext.getResources().getColor(R.color.white));
			tv.setHeight(90);
			return tv;
		}
		else
		{
			if(position<mTags.size())
			{
				TextView tv = new TextView(mContext);
				tv.setText(mTags.get(position));
				tv.setBackgroundResource(R.drawable.tagroundcorner);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(mContext.getResources().getColor(R.color.white));
				tv.setHeight(90);
				return tv;
			}
			else
			{
				TextView btnAddTag = new TextView(mContext);
				btnAddTag.setText("+");
				btnAddTag.setBackgroundResource(R.drawable.addtagbutton);
				btnAddTag.setTextColor(mContext.getResources().getColor(R.color.white));
				btnAddTag.setGravity(Gravity.CENTER);
				btnAddTag.setHeight(90);
				btnAddTag.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						AlertDialog.Builder b = new AlertDialog.Builder(mContext);
						b.setTitle("添加新分类");
						final EditText etTag = new EditText(mContext);
						// Input is cut to 8 characters as it is typed.
						etTag.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
						etTag.setHint("输入分类");
						b.setView(etTag);
						b.setPositiveButton("确定", new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								String s = etTag.getText().toString();
								// Whitespace-only text is refused with a toast, but accepted text
								// is passed on untrimmed.
								if(s.trim().length()==0)
								{
									Toast.makeText(mContext, "请输入分类", Toast.LENGTH_LONG).show();
								}
								else
								{
									// The adapter's context must be a DocCatelogActivity, or
									// confirming throws ClassCastException.
									DocCatelogActivity activity = (DocCatelogActivity) mContext;
									activity.addCategory(s);
								}
							}
						});
						b.show();
					}
				});
				return btnAddTag;
			}
		}
	}
}
