package com.MIVEVEX.chatapp.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.utils.Utils;
import com.nostra13.universalimageloader.core.ImageLoader;

/*
 * This activity is for viewing the actual picture in the chat.
 */
public class ChatPictureView extends Activity implements View.OnClickListener
{

	private static final String TAG = "ChatPictureView";

	// These are for the options menu
	private static final int OPT_SAVE_PIC = Menu.FIRST;

	// Loaded from the intent
	private String imageUrl = null;

	// Loaded from the intent
	private byte[] imageData = null;
	private Bitmap imageBitmap = null;

	private ImageView image;

	private static final int IMAGE_LOADER_REQUIRED_SIZE = 240;
	public ImageLoader imageLoader;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_picture_view);

		image = (ImageView)findViewById(R.id.chat_picture);
		image.setOnClickListener(this);

		MyApplication application = (MyApplication)getApplicationContext();
		if(application.getImageLoader()!=null)
		{
			imageLoader = application.getImageLoader();
		}

	}

	@Override
	protected void onStart() 
	{
		super.onStart();

		try
		{
			Bundle extras = getIntent().getExtras();
			if(extras.containsKey("imageUrl"))
			{
				imageUrl = extras.getString("imageUrl");
			}
		}
		catch(Exception e)
		{
		}

		try
		{
			Bundle extras = getIntent().getExtras();
			if(extras.containsKey("imageData"))
			{
				imageData = extras.getByteArray("imageData");
				imageBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
			}
		}
		catch(Exception e)
		{
		}


		// Get the full size version of the image and show it in this activity
		if(imageBitmap != null)
		{
			image.setImageBitmap(imageBitmap);
			((TextView)findViewById(R.id.chat_pictureLoadingText)).setVisibility(View.INVISIBLE);
		}
		else if(imageUrl != null)
		{			
			image.setTag(imageUrl);
			if(imageLoader!=null)
			{
				imageLoader.displayImage(imageUrl, image);
			}
			((TextView)findViewById(R.id.chat_pictureLoadingText)).setVisibility(View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Animate in this activity
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
	}

	@Override
	public boolean onMenuOpened (int featureId, Menu menu)
	{
		// Only enable the save option when there is a picture to save.
		if(imageData != null)
		{
			menu.getItem(0).setEnabled(true);
		}		
		else if(imageUrl != null)
		{
			menu.getItem(0).setEnabled(true);
		}
		else
		{
			menu.getItem(0).setEnabled(false);
		}

		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		boolean result = super.onCreateOptionsMenu(menu);

		menu.add(Menu.NONE, OPT_SAVE_PIC, Menu.NONE, "Save Picture");
		menu.getItem(0).setIcon(R.drawable.ic_menu_save);

		return result;
	}


	//Menu Button On Click Listener
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if(item.getItemId() == OPT_SAVE_PIC)
		{
			try
			{
				if(imageBitmap != null)
				{
					Utils.saveBitmapToLibrary(imageBitmap, this);
				}
				else
				{
					Utils.saveCachedPictureToLibrary(imageUrl, this);
				}

				// Show the success toast
				Utils.toast("The picture has been saved into your media library", this);
			}
			catch(Exception e)
			{
				Utils.toast("An error occurred while trying to save your picture.", this);
			}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) 
	{
		// If the user clicks on the picture, close it.
		if(v == image)
		{
			onBackPressed();
		}
	}

}
