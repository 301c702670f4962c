/*
 * Downloads the topic tag list and caches the raw response in SharedPreferences when its result
 * flag is true. It then always parses from the cache, so the previously stored list is used when
 * the download fails. Each entry becomes a Tag with a decoded name and decoded user names.
 * onPostExecute gives the list to MmsPlayerActivity and labels its topic buttons.
 */
package com.fm1039.assistant.zb;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.View;

import com.fm1039.assistant.wz.R;
import com.bramelia.MmsPlayerActivity;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskLoadTag extends AsyncTask<Void, Void, ArrayList<Tag>> {

	private static final String TAG_FILE = "tag_list";
	private static final String TAG_KEY = "tags";
	
	private Context context;
	
	public TaskLoadTag(Context context) {
		this.context=context;
	}
	
	@Override
	protected ArrayList<Tag> doInBackground(Void... params) {

		ArrayList<Tag> tagList=new ArrayList<Tag>();
		
		String result = Api.getTagList();
		try {
			// A parse failure here is ignored, and the cache keeps the last accepted response.
			JSONObject response = new JSONObject(result);
			if( response.getBoolean("result") ) {
				SharedPreferences shared=this.context.getSharedPreferences(TAG_FILE, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor=shared.edit();
				editor.putString(TAG_KEY, result);
				editor.commit();
			}
		} catch (JSONException e) {
		}
		
		try {
			SharedPreferences shared=this.context.getSharedPreferences(TAG_FILE, Context.MODE_PRIVATE);
			// Reading back from the cache means the same parse path runs whatever the source. An
			// empty cache throws and ends in the empty list.
			result=shared.getString(TAG_KEY, "");
			JSONObject response=new JSONObject(result);
			if( response.getBoolean("result") ) {
				JSONArray listTags=response.getJSONArray("list");
				if( listTags!=null && listTags.length()>0 ) {
					for( int i=0;i<listTags.length();i++ ) {
						JSONObject tag=listTags.getJSONObject(i);
						JSONArray tagUserList=tag.getJSONArray("userlist");
						String tagName=URLDecoder.decode(tag.getString("tagname"));
						// The array is sized to the userlist length and filled in server order.
						String[] tagUser=new String[tagUserList.length()];
						for( int j=0;j<tagUserList.length();j++ ) {
							JSONObject user=tagUserList.getJSONObject(j);
							tagUser[j]=URLDecoder.decode(user.getString("username"));
						}
						tagList.add(new Tag(tagName, tagUser));
					}
				} else {
					return tagList;
				}
			} else {
				return tagList;
			}
		} catch( Exception e ) {
			// A failure in any entry yields an empty list, never a partial one.
			tagList.clear();
			e.printStackTrace();
		}
		return tagList;
	}
	

	@Override
	protected void onPostExecute(ArrayList<Tag> result) {
		int j=7;
		MmsPlayerActivity main=(MmsPlayerActivity)this.context;
		main.arraylistTag=result;
		// Labels min(tag count, buttonTopic.length - 1) buttons; for example, 8 buttons with 10
		// tags label 7, and 3 tags label 3. The last button and any surplus buttons keep their
		// earlier state.
		j=result.size()>main.buttonTopic.length-1 ? main.buttonTopic.length-1 : result.size();
		for( int i=0;i<j;i++ ) {
			main.buttonTopic[i].setText(result.get(i).getName());
			main.buttonTopic[i].setBackgroundResource(R.drawable.image_button_part_topic);
			main.buttonTopic[i].setVisibility(View.VISIBLE);
			// Clears the selection flag for each button that was just labelled.
			main.buttonTopicSelected[i]=false;
		}
	}

}
