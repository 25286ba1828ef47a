/*
 * Shows saved scan records of one kind, grouped into sections, and lets the user check records to
 * copy, share or delete them, or tap one to open it, save it as a contact or copy it. The
 * constructor and ChangeData both load records from the DAO and merge neighbouring records with
 * the same group key into ErWeiMaHisModel sections in listData, which the adapter reads directly.
 * Selection is kept in each record's checkbox flag, and getcheckbox collects the contents of the
 * checked records for the bottom-menu actions and the title count in HistoryMemoryActivity. A
 * tapped row goes through mdialog, which leads to openURL, addContactM or the clipboard;
 * launchIntent shows a message when no app can handle the intent.
 */
package com.telnono.flashlight.erweima.history;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.telnono.flashlight.R;
import com.telnono.flashlight.erweima.model.ErWeiMaModel;
import com.telnono.flashlight.erweima.result.Contents;
import com.telnono.flashlight.util.ObjectFactory;

import java.util.ArrayList;
import java.util.List;

public class SuperAwesomeCardFragment extends LinearLayout implements View.OnClickListener{ 
	
	/**
	 * This is cast to HistoryMemoryActivity in several places, so the view must be created with
	 * that activity as its context.
	 */
	private Context mcontext;
	private ListView mlistview;
	/**
	 * Holds the group key of the previous record while grouping; empty means no section is open
	 * yet.
	 */
	private String tgroup = "";
	/**
	 * Kind passed to queryEWM at construction; when it is nonzero, ChangeData adds 10 to the
	 * requested type.
	 */
	private int typenum = 0;
	/**
	 * The adapter holds this same list, so it is cleared and refilled in place before
	 * notifyDataSetChanged; replacing the reference would leave the adapter showing old data.
	 */
	private ArrayList<ErWeiMaHisModel> listData = new ArrayList<ErWeiMaHisModel>();
	private ErWeiMaHisAdapter ewmhisadapter;
	private LinearLayout linerbuttommenu;
	private ImageView image_all,image_copy,image_share,image_delete;
	/**
	 * Overwritten by each getcheckbox call.
	 */
	private List<String> listt = null;
	
	public SuperAwesomeCardFragment(Context context,int type) {
		super(context);
		typenum = type;
		mcontext = context;
		this.addView(LayoutInflater.from(getContext()).inflate(R.layout.erweima_listview, null));
		mlistview = (ListView)findViewById(R.id.ewmlistView);
		linerbuttommenu = (LinearLayout)findViewById(R.id.buttommenu);
		image_all = (ImageView)findViewById(R.id.imageView1);
		image_copy = (ImageView)findViewById(R.id.imageView2);
		image_share = (ImageView)findViewById(R.id.imageView3);
		image_delete = (ImageView)findViewById(R.id.imageView4);
		
		image_all.setOnClickListener(this);
		image_copy.setOnClickListener(this);
		image_share.setOnClickListener(this);
		image_delete.setOnClickListener(this);
		mlistview.setOnItemClickListener(new ItemClickListener());
		
		// Group consecutive records that share the same group key
		ErWeiMaHisModel ewmhismodel = null;
		List<ErWeiMaModel> list = ObjectFactory.getInstance().getTorchDAO(getContext()).queryEWM(typenum);
		if(list!=null){
			if(listData!=null){
				listData.clear();
			}
			for (int i=0;i<list.size();i++) {
				// A new section starts when no key is set or the key changes, so only neighbours
				// merge: keys A, A, B, A give [A,A], [B], [A]. A record that follows one with an
				// empty key also starts a new section.
				if(TextUtils.isEmpty(tgroup)||!list.get(i).getGroupt().equals(tgroup)){
					if(ewmhismodel!=null){
						listData.add(ewmhismodel);
					}
					ewmhismodel = new  ErWeiMaHisModel(list.get(i).getGroupt());
				}
				tgroup = list.get(i).getGroupt();
				ewmhismodel.addItem(list.get(i));
			}
			// The last open section is added only here, because inside the loop a section is added
			// only when the next one begins.
			if(ewmhismodel!=null){
				listData.add(ewmhismodel);
			}
		}
		ewmhisadapter = new ErWeiMaHisAdapter(mcontext,listData,this);
		mlistview.setAdapter(ewmhisadapter);
		
	}
  	
	public void ChangeData(int type) {
		// Reset so that the first record of the new query starts a section instead of being
		// compared with the last key of the previous load.
		this.tgroup = "";
		// Example: with typenum 1 and type 2 the query uses 12; with typenum 0 the type is used as
		// given.
		if(typenum!=0){
			type = type + 10;
		}
		ErWeiMaHisModel ewmhismodel=null;
		List<ErWeiMaModel> list = ObjectFactory.getInstance().getTorchDAO(getContext()).queryEWM(type);
		if(list != null){
			if(listData!=null){
				listData.clear();
			}
			for (int i=0;i<list.size();i++) {
				if(TextUtils.isEmpty(tgroup)||!list.get(i).getGroupt().equals(tgroup)){
					if(ewmhismodel!=null){
						listData.add(ewmhismodel);
					}
					ewmhismodel = new  ErWeiMaHisModel(list.get(i).getGroupt());
				}
				tgroup = list.get(i).getGroupt();
				ewmhismodel.addItem(list.get(i));
			}
			if(ewmhismodel!=null){
				listData.add(ewmhismodel);
			}
		}else{
			// A null query result empties the list, so the view does not keep showing the previous
			// type's records.
			listData.clear();
		}
		ewmhisadapter.notifyDataSetChanged();
	}
	
	
	/**
	 * Any value other than View.VISIBLE (0) hides the menu and the title; the calls in this class
	 * pass 1 for that. Showing the menu updates the activity title with the current checked count.
	 */
	public void setBottomViewVisibility(int visibility){
		if(visibility==View.VISIBLE){
			linerbuttommenu.setVisibility(View.VISIBLE);
			((HistoryMemoryActivity) mcontext).isibilityTitle(getcheckbox().size());
		}else{
			linerbuttommenu.setVisibility(View.GONE);
			((HistoryMemoryActivity) mcontext).isGoneTitle();
		}
			
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Select-all: marks every record in every section as checked, then reports the new count
		// to the activity title.
		case R.id.imageView1:
			for(int i=0;i<listData.size();i++){
				ErWeiMaHisModel e = listData.get(i);
				for(int j=0;j<e.getList().size();j++){
					e.getList().get(j).setIscheckbox(1);
				}
			}
			((HistoryMemoryActivity) mcontext).isibilityTitle(getcheckbox().size());
			ewmhisadapter.notifyDataSetChanged();
			break;

		case R.id.imageView2:// 复制
			String copytext = "";
			List<String> listt = getcheckbox();
			if (listt.size() > 0) {
				for (int i = 0; i < listt.size(); i++) {
					// Contents are joined with no separator, so "a" and "b" are copied as "ab".
					// Nothing happens when no record is checked.
					copytext = copytext + listt.get(i);
				}
				ClipboardManager clip = (ClipboardManager) mcontext.getSystemService(Context.CLIPBOARD_SERVICE);
				clip.setText(copytext); // 复制
				Toast.makeText(mcontext, "复制成功", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.imageView3:// 分享
			List<String> listtx = getcheckbox();
			String copytexts = "";
			if (listtx.size() > 0) {
				for (int i = 0; i < listtx.size(); i++) {
					copytexts = copytexts + listtx.get(i);
				}
				// Shares the same joined text, without separators, through a chooser.
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "神指手电大师");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(android.content.Intent.EXTRA_TEXT, copytexts);
				mcontext.startActivity(Intent.createChooser(intent,""));
			}
			break;
		case R.id.imageView4:
			// Ids of the checked records are gathered first and deleted in one DAO call. The menu
			// is then hidden and the activity rebuilds its adapters.
			List<Integer> listid= new ArrayList<Integer>();
			for(int i=0;i<listData.size();i++){
				ErWeiMaHisModel e = listData.get(i);
				for(int j=0;j<e.getList().size();j++){
					if(e.getList().get(j).getIscheckbox()==1){
						listid.add(e.getList().get(j).getId());
					}
				}
			}
			if(listid.size()>0){
				ObjectFactory.getInstance().getTorchDAO(mcontext).deleteewmtoid(listid);
			}
			setBottomViewVisibility(1);
			((HistoryMemoryActivity) mcontext).changeadpater();
			break;
		default:
			break;
		}

	}
	
	public List<String> getcheckbox(){
		// A new list is built on each call, holding the contents of the checked records in section
		// order.
		listt = new ArrayList<String>();
		for(int i=0;i<listData.size();i++){
			ErWeiMaHisModel e = listData.get(i);
			for(int j=0;j<e.getList().size();j++){
				if(e.getList().get(j).getIscheckbox()==1){
					listt.add(e.getList().get(j).getContent());
				}
			}
		}
		return listt;
	}
	
	/**
	 * Clears every checkbox flag, hides the bottom menu and redraws the list.
	 */
	public void unselectcheckbox(){
		for(int i=0;i<listData.size();i++){
			ErWeiMaHisModel e = listData.get(i);
			for(int j=0;j<e.getList().size();j++){
				e.getList().get(j).setIscheckbox(0);
			}
		}
		setBottomViewVisibility(1);
		ewmhisadapter.notifyDataSetChanged();
	}
	
	/**
	 * type chooses the positive action: "URI" opens msg as a link, "ADDRESSBOOK" splits extra into
	 * contact fields, and any other value copies msg. msg, type and extra are final so the
	 * anonymous listener can read them.
	 */
	private void mdialog(final String msg,String title, String positiveText, final String type, final String extra){
		Dialog alertDialog = new AlertDialog.Builder(mcontext).
				setTitle(title).setMessage(msg).
				setPositiveButton(positiveText, new DialogInterface.OnClickListener() {  
                  
                    @Override  
                    public void onClick(DialogInterface dialog, int id) {  
                    	if(type.equals("URI")){
                    		openURL(msg);
                    	}else if(type.equals("ADDRESSBOOK")){
                    		// The -1 limit keeps trailing empty fields, so "a;;" yields three
                    		// entries. extra must hold at least 15 semicolon-separated fields, or
                    		// the indexing below throws.
                    		String [] AddStr = extra.split(";", -1);
                    		addContactM(AddStr[0], AddStr[1],
                    				AddStr[2], AddStr[3], AddStr[4],
                    				AddStr[5], AddStr[6], AddStr[7],
                    				AddStr[8], AddStr[9], AddStr[10],
                    				AddStr[11], AddStr[12], AddStr[13],
                    				AddStr[14]);
                    	}else{
                    		ClipboardManager clip = (ClipboardManager) mcontext.getSystemService(Context.CLIPBOARD_SERVICE);
                    		clip.setText(msg); // 复制
    						Toast.makeText(mcontext, "复制成功", Toast.LENGTH_SHORT).show();
                    	}
                    }  
                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {  
                    public void onClick(DialogInterface dialog, int id) {  
                        dialog.cancel();  
                    }  
                }).create();  
		alertDialog.show();
	}
	
	final void openURL(String url) {
		if (url.startsWith("HTTP://")) {
			url = "http" + url.substring(4);
		} else if (url.startsWith("HTTPS://")) {
			url = "https" + url.substring(5);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		try {
			launchIntent(intent);
		} catch (ActivityNotFoundException ignored) {}
	}
	/**
	 * Shows a dialog when no activity handles the intent, so callers need no catch of their own.
	 */
	final void launchIntent(Intent intent) {
		try {
			rawLaunchIntent(intent);
		} catch (ActivityNotFoundException we) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mcontext);
			builder.setTitle(R.string.app_name);
			builder.setMessage("抱歉，无法对所需内容进行操作。 条码内容可能无效。");
			builder.setPositiveButton("确定", null);
			builder.show();
		}
	}
	
	final void rawLaunchIntent(Intent intent) {
		if (intent != null) {
			// Marks the launched activity to be cleared from this task when the task is reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
			mcontext.startActivity(intent);
		}
	}
	
	public void addContactM(String names, String nicknames, String pronunciation,String phoneNumbers, String phoneTypes,
			String emails,String emailTypes,String note, String instantMessenger,String address,String addressType, 
			String org, String title, String urls, String birthday){
		Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT, ContactsContract.Contacts.CONTENT_URI); 
		intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE); 
		putExtra(intent, ContactsContract.Intents.Insert.NAME, names);
		// Phone and email are put on the intent directly, even when empty; the other fields go
		// through putExtra, which skips empty values.
		intent.putExtra(Contents.PHONE_KEYS[0], phoneNumbers);
		intent.putExtra(Contents.EMAIL_KEYS[0], emails);
		putExtra(intent, ContactsContract.Intents.Insert.POSTAL, address);
		StringBuilder aggregatedNotes = new StringBuilder();
		// Each non-null value gets a leading newline, and the first newline is dropped by
		// substring(1): birthday "b" and note "n" give "b\nn". An empty string still adds a
		// newline.
		for (String aNote : new String[] { birthday, note }) {
			if (aNote != null) {
				aggregatedNotes.append('\n').append(aNote );
			}
		}
		if (aggregatedNotes.length() > 0) {
			putExtra(intent, ContactsContract.Intents.Insert.NOTES,aggregatedNotes.substring(1));
		}
		putExtra(intent, ContactsContract.Intents.Insert.COMPANY, org);
		putExtra(intent, ContactsContract.Intents.Insert.JOB_TITLE, title);
		launchIntent(intent);
	}
	/**
	 * Skips null or empty values, so the contact editor gets no blank fields.
	 */
	private static void putExtra(Intent intent, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			intent.putExtra(key, value);
		}
	}
	
	private class ItemClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The record's type chooses the dialog: contacts pass getCret as the field string,
			// links open the content, and every other type offers to copy it.
			String htype = ((ErWeiMaModel) ewmhisadapter.getItem(position)).getType();
			String hcontent = ((ErWeiMaModel) ewmhisadapter.getItem(position)).getContent();
			if(htype.equals("联系人")){
				mdialog(hcontent,"确认添加联系人吗？","确认","ADDRESSBOOK",((ErWeiMaModel) ewmhisadapter.getItem(position)).getCret());
			}else if (htype.equals("网站链接")) {
				mdialog(hcontent,"确认开打链接","确认","URI",null);
			}else{
				mdialog(hcontent,"需要负责下列文本吗？","复制","",null);
			}
			
			
		}
		
	}
}
