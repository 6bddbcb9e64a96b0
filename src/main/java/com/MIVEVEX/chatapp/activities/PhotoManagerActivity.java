/*
 * Lets the user manage profile pictures in two swipeable grids, public album first and private
 * second, backed by thumb objects shared with the application. On creation it refreshes the local
 * profile, marks each thumb as existing when the stored picture JSON has its order, and only then
 * attaches the pager. A tap on a grid cell records the target slot in the static
 * currentImagePosition. The camera or gallery result is then cropped into that slot's local file
 * and the thumb is flagged updated, while removal flags it deleted. Leaving with pending changes
 * offers a save that runs PostPicture uploads and then DeletePicture removals, and DeletePicture
 * resets the flags and finishes the activity.
 */
package com.MIVEVEX.chatapp.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.MIVEVEX.QuestChatApp.R;
import com.MIVEVEX.chatapp.AppData;
import com.MIVEVEX.chatapp.MyApplication;
import com.MIVEVEX.chatapp.helpers.UpdateLocalUserProfile;
import com.MIVEVEX.chatapp.model.AccountParce;
import com.MIVEVEX.chatapp.model.ProfilePic;
import com.MIVEVEX.chatapp.netResponse.Response;
import com.MIVEVEX.chatapp.repository.UserProfile;
import com.MIVEVEX.chatapp.services.NetConnection;
import com.MIVEVEX.chatapp.utils.ButtonHighlighterOnTouchListener;
import com.MIVEVEX.chatapp.utils.Utils;
import com.android.camera.CropImageIntentBuilder;
import com.flurry.android.FlurryAgent;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

/**
 * Identifies pictures by slot number: public cells map to 101 plus grid position and private cells
 * to 106 plus grid position. That number names the local media file, and the number minus 101 is
 * the index into allThumbs.
 */
@SuppressWarnings("unused")
public class PhotoManagerActivity extends AppCompatActivity {
	public static final boolean DEBUG = false;

	/**
	 * Request code for the crop step, where both the gallery path and the camera path end; its
	 * result marks the slot as updated.
	 */
	private static final int CROP_IMAGE_REQUEST_CODE = 300;
	/**
	 * Request code for the gallery pick; its result is passed on to cropping rather than used
	 * directly.
	 */
	private static final int PICKER = 103;
	public static final String TAG = "PhotoManagerActivity";
	
	DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
	ViewPager mViewPager;

	/**
	 * Profile snapshot taken from AppData; if it is null, onCreate shows a toast and finishes
	 * instead of building the grids.
	 */
	private UserProfile userProfile;
	/**
	 * Created with the activity, so posted work runs on the main thread; the grid's click listener
	 * reaches it by casting its context to this activity.
	 */
	public Handler handler = new Handler();
	public NetConnection netConnection;

	/**
	 * Loading dialog shown before the camera opens; onPause dismisses and clears it, because
	 * opening the camera pauses this activity.
	 */
	public ProgressDialog progressDialog;

	/**
	 * Same list object the application holds, so flags set here outlive this activity until
	 * resetThumbStates clears them.
	 */
	public static List<PhotoManagerThumb> publicThumbs = MyApplication.publicThumbs;
	
	public static List<PhotoManagerThumb> privateThumbs = MyApplication.privateThumbs;
	
	/**
	 * Public thumbs followed by private ones, rebuilt in each onCreate; the slot-to-index
	 * arithmetic depends on this order.
	 */
	private static List<PhotoManagerThumb> allThumbs;
	private UpdateLocalUserProfile updateProfileTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_collection_demo);

		userProfile = AppData.getInstance().userProfile;
		
		mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(getSupportFragmentManager());
		
		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		
		ImageView ivBack = (ImageView)findViewById(R.id.ivBack);
		Button ivSave = (Button)findViewById(R.id.ivSave);
		
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		
		// The back icon discards pending changes without asking: it clears the flags on the shared
		// thumbs and closes.
		ivBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				resetThumbStates();
				finish();
			}
		});
		
		// The save button goes through onBackPressed, which asks about saving only when something
		// was changed or removed.
		ivSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		mViewPager = (ViewPager) findViewById(R.id.pager);
			
		// With public thumbs first, slot 101 indexes entry 0. Private slot 106 indexes entry 5,
		// which is the first private thumb only while the public list holds five thumbs.
		allThumbs = new ArrayList<PhotoManagerThumb>();
		allThumbs.addAll(publicThumbs);
		allThumbs.addAll(privateThumbs);
		
		if (userProfile != null) {
			String id = userProfile.accountID();
			if (!Utils.isEmptyResult(id) ) {
				// The local profile is refreshed first, and the runnable runs after that, so the
				// existence flags come from the refreshed picture JSON.
				updateProfileTask = new UpdateLocalUserProfile(this);
				updateProfileTask.onPostExecuteRunnable(new Runnable() {
					
					@Override
					public void run() {
						GsonBuilder gsonBuilder = new GsonBuilder();
						Gson gson = gsonBuilder.create();
	
						// Gson gives null for a null or empty JSON string, and the guard below
						// turns that into an empty list.
						AccountParce storedPictures = 
								gson.fromJson(userProfile.pictures(), AccountParce.class);
						
						try {
							// each slot shows the picture of its own order; with none, every slot is empty
							List<ProfilePic> pics = storedPictures != null && storedPictures.getProfilePics() != null
									? storedPictures.getProfilePics() : new ArrayList<ProfilePic>();
							for (PhotoManagerThumb thumbX : allThumbs) {
								thumbX.setExists(false);
								for (ProfilePic pic : pics) {
									// Orders are compared as text, so order 3 matches "3" but not
									// "03". When several entries share an order, the URLs of the
									// last one stay.
									if (Integer.toString(thumbX.getPictureOrder()).equals(pic.getOrder())) {
										thumbX.setExists(true);
										thumbX.setThumbURL(pic.getThumb());
										thumbX.setPictureURL(pic.getPicture());
									}
								}
							}
							// Attaching the adapter only at this point makes the first render of
							// the grids use the fresh flags.
							mViewPager.setAdapter(mDemoCollectionPagerAdapter);
						} catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
				updateProfileTask.execute(new String[] {id});
			}
		} else {
			Utils.toast("There is a problem launching Photo Manager, please restart the app and try again.", this);
			finish();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Opening the camera pauses this activity, and this is where the loading dialog from
		// openPhotoCamera goes away.
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		// Slide-out animation for leaving; onResume applies the matching slide-in.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Stops the profile refresh started in onCreate when the screen is destroyed before it
		// ends.
		if(updateProfileTask != null) {
			updateProfileTask.cancel(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent upIntent = new Intent(this, MyProfileActivity.class);
			if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
				// This activity is NOT part of this app's task, so create a
				// new task when navigating up.
				TaskStackBuilder.from(this)
						.addNextIntent(upIntent).startActivities();

				finish();
			} else {
				// This activity is part of this app's task, so simply go back.
				onBackPressed();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	/**
	 * Slot number of the cell last tapped. The grid listener sets it before opening the camera or
	 * gallery, and onActivityResult reads it back. Because it is static, it outlives a recreation
	 * of this activity.
	 */
	public volatile static int currentImagePosition;
	public Uri myProfileImageUri;
	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch(requestCode) {
        case PICKER:
        	if(resultCode == RESULT_OK) {
        		// The picked image is only the crop source; the crop writes its output into this
        		// slot's own media file.
        		Uri selectedImage = data.getData();
                BitmapFactory.Options dbo = new BitmapFactory.Options();
                dbo.inJustDecodeBounds = false;

           	    // Creates a CropImage intent to crop the input picture
           	    myProfileImageUri = Utils.getOutputMediaFileUri(currentImagePosition, this);

                CropImageIntentBuilder cropImage = new CropImageIntentBuilder(9, 15, 320, 480, myProfileImageUri);
                cropImage.setSourceImage(selectedImage);

                startActivityForResult(cropImage.getIntent(this), CROP_IMAGE_REQUEST_CODE);
        	}
        	break;

        case CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE:
        	if (resultCode == RESULT_OK) {
        		// The camera was told to write into this slot's file. That file is read,
        		// re-encoded by prepareForUpload and written back to the same path before
        		// cropping.
        		File f = Utils.getOutputMediaFile(currentImagePosition);
                try {
                	byte[] jpgData = Utils.prepareForUpload(Utils.getOutputMediaFile(currentImagePosition));
    				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
    				bos.write(jpgData);
    				bos.flush();
    				bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}

           	    // Creates a CropImage intent to crop the input picture
           	    Uri uri = Utils.getOutputMediaFileUri(currentImagePosition, this);

                CropImageIntentBuilder cropImage = new CropImageIntentBuilder(9, 15, 320, 480, uri);
                // Source and target are the same uri, so the crop replaces the captured photo in
                // place.
                cropImage.setSourceImage(uri);

                startActivityForResult(cropImage.getIntent(this), CROP_IMAGE_REQUEST_CODE);
        	} else if (resultCode == RESULT_CANCELED) {
        		//do nothing
        	} else {
        		// Any result code other than OK or CANCELED shows an error popup; a cancel is
        		// silent.
        		Utils.errorPopup("There was a problem uploading your picture, please try again.", this);
        	}
        	break;
        case CROP_IMAGE_REQUEST_CODE:
        	if(resultCode == RESULT_OK) {
        		// Slot 101 gives index 0, and private slot 107 gives index 6.
        		final PhotoManagerThumb thumb = allThumbs.get(currentImagePosition - 101);
        		// Setting updated also clears an earlier removal of this slot, so onBackPressed
        		// queues the slot for upload and not for deletion.
        		thumb.setUpdated(true);
        		// Re-encodes the cropped file, then sets the adapter again, which makes the pager
        		// rebuild its fragments so the cell shows the new local file.
        		handler.post(new Runnable() {						
					@Override
					public void run() {
						File f = Utils.getOutputMediaFile(currentImagePosition);
						
		                try {
		                	byte[] jpgData = Utils.prepareForUpload(Utils.getOutputMediaFile(currentImagePosition));
		    				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(f));
		    				bos.write(jpgData);
		    				bos.flush();
		    				bos.close();
		    			} catch (IOException e) {
		    				e.printStackTrace();
		    			}
		                
		                mViewPager.setAdapter(
								mDemoCollectionPagerAdapter);
		                
	        			// Returns to the tab that holds the changed slot: page 0 is the public
	        			// album and page 1 is the private one.
	        			if(thumb.isPublic) {
	        				mViewPager.setCurrentItem(0);
	        			} else {
	        				mViewPager.setCurrentItem(1);
	        			}
					}
				});
        	}
        	break;
        }
    }
    
    /**
     * The address under which the grid loads and caches a slot's picture; removals and uploads
     * evict the cache entry under this same key.
     */
    public static String getPictureMediaURL(UserProfile userProfile, int pictureOrder) {
    	return Utils.getPictureMediaURL(
				userProfile,
				userProfile.accountID(), pictureOrder);
    }

    /**
     * Two pages, each a new grid fragment; the public flag is set on the new fragment object
     * directly, not through its arguments.
     */
    public static class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {
    	/**
    	 * Holds only the fragment built most recently by getItem.
    	 */
    	public DemoObjectFragment fragment;
        public DemoCollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
        	fragment = new DemoObjectFragment();
        	
        	if(i == 0) {
        		fragment.isPublic = true;
        	} else {
        		fragment.isPublic = false;
        	}
        	
            Bundle args = new Bundle();
            // Stores the page number counted from one, so page 0 stores 1.
            args.putInt(DemoObjectFragment.ARG_OBJECT, i + 1);
			fragment.setArguments(args);
			
            return fragment;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
        	
        	if(position == 0) {
        		return "Public Album";
        	} else if (position == 1) {
        		return "Private Album";
        	} else {
        		return "";
        	}
        }
    }
    
    public static class DemoObjectFragment extends Fragment {
        public static final String ARG_OBJECT = "object";

		public ImageAdapter imageAdapter;

		@Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.photo_manager_grid, container, false);
            gridView = (GridView) rootView.findViewById(R.id.photo_manager_grid_view);
            
            Log.d(PhotoManagerActivity.TAG, "[DemoObjectFragment] isPublic: " + isPublic);
			// The adapter wraps the shared list itself, so flags changed through allThumbs show up
			// on the next redraw.
			List<PhotoManagerThumb> thumbs = isPublic
					? publicThumbs
					: privateThumbs; 
            
            imageAdapter = new ImageAdapter(rootView.getContext(), R.id.photo_manager_grid_item, thumbs);
            gridView.setAdapter(imageAdapter);
            
            return rootView;
        }

        public boolean isPublic;
		public GridView gridView;
    }
    
    /**
     * One grid cell per thumb. Each cell chooses between the remote picture, the local cropped
     * file and a default icon, based on the thumb's flags.
     */
    public static class ImageAdapter extends ArrayAdapter<PhotoManagerThumb> {
    	private UserProfile userProfile;
		private List<PhotoManagerThumb> items;
		private ImageLoader imageLoader;
		private static final int IMAGE_LOADER_REQUIRED_SIZE = 480;

        public ImageAdapter(Context context, int textViewResourceId, List<PhotoManagerThumb> items) {
			super(context, textViewResourceId, items);
			
			this.items = items;
			
			MyApplication app = (MyApplication)context.getApplicationContext();
			if(app.getImageLoader() != null) {
				this.imageLoader = app.getImageLoader();
			}
			
			userProfile = AppData.getInstance().userProfile;
        }

        /**
         * Built anew for each bound cell. It remembers that cell's position and the picture
         * address, and turns a tap into a choice dialog.
         */
        private class GridItemOnClickListener implements View.OnClickListener {
        	private Uri myProfileImageUri;
        	private final int position;
			private final Context context;
			private UserProfile userProfile;
			private String myPicUrl;

			public GridItemOnClickListener(Context context, int position) {
        		this.context = context;
        		this.position = position;

				userProfile = AppData.getInstance().userProfile;

				// the tapped slot's picture, by the address the grid shows (and caches) it under
				myPicUrl = getPictureMediaURL(userProfile, items.get(position).getPictureOrder());
        	}
        	
        	@Override
        	public void onClick(final View v) {
        		// Public cells use 101 and private cells use 106. Position 2 in the private album
        		// becomes slot 108, the same number getView uses for the cell's file.
        		int offset = 101;
				if(items.get(position).isPublic == false) {
					offset = 106;
				}

           		myProfileImageUri = Utils.getOutputMediaFileUri(position + offset, context);   
           		// Stored statically so that onActivityResult, which has no link to this listener,
           		// knows which slot the returned picture belongs to.
           		currentImagePosition = position + offset;

                final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Please Select");

                Log.d(PhotoManagerActivity.TAG, "onClick: " + (currentImagePosition - 101));
        		final PhotoManagerThumb thumb = allThumbs.get(currentImagePosition - 101);
				// A slot counts as filled if the server has a picture or a new one is waiting, so
				// removal and saving are offered in both cases.
				boolean contains = thumb.exists() || thumb.updated();

        		if(contains) {
	                builder.setItems(new CharSequence[]
	                        {"Take Photo", "From Media Library", "Save To Media Library", "Remove My Picture"},
	                        new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                        switch (which) {
	                        case 0:
	                        	FlurryAgent.logEvent("Take profile picture");
	    						openPhotoCamera(position);
	                            break;
	                        case 1:
	                        	FlurryAgent.logEvent("Choose picture from Media library");
	                            openMediaBrowser();
	                        	break;
	                        case 2:
	                            try {
									// Reads the picture from the image cache by the slot's
									// address; if that throws, an error popup is shown instead of
									// the toast.
									Utils.saveCachedPictureToLibrary(myPicUrl, context);
									Utils.toast("The picture has been saved into your media library", context);
								} catch (Exception e) {									
									Utils.errorPopup("An error occurred while trying to save your picture, please try again.", (Activity)context);
								}
	                        	
	                        	break;
	                        case 3:
	                        	FlurryAgent.logEvent("Remove profile picture");
	    						// Only flags the slot; the server is asked to delete it when the
	    						// user leaves with Exit And Save. Evicting the memory-cache entry
	    						// and redrawing makes the cell fall back to the default icon.
	    						thumb.setDeleted(true);
	    						String pictureMediaURL = PhotoManagerActivity.getPictureMediaURL(userProfile, thumb.getPictureOrder());
	    						if (!TextUtils.isEmpty(pictureMediaURL)) {
	    							imageLoader.getMemoryCache().remove(pictureMediaURL);								
	    						}
	                        	notifyDataSetChanged();
	                        	break;
	                        }
	                    }
	                });
        		} else {
        			// An empty slot offers only the two ways to add a picture.
        			builder.setItems(new CharSequence[]
                            {"Take Photo", "From Media Library"},
                            new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                            case 0:
                            	FlurryAgent.logEvent("Take profile picture");
        						openPhotoCamera(position);
                                break;
                            case 1:
                            	FlurryAgent.logEvent("Choose picture from Media library");
                                openMediaBrowser();
                            	break;
                            }
                        }
                    });
        		}

                final AlertDialog alertDialog = builder.create();
                alertDialog.show();
        	}

			/**
			 * The camera writes its full-size photo to the slot's file uri chosen in onClick. Both
			 * runnables go through the activity's handler, so the dialog is queued before the
			 * delayed camera launch.
			 */
			private void openPhotoCamera(final int position) {
				((PhotoManagerActivity)context).handler.post(new Runnable() {
					
					@Override
					public void run() {
						((PhotoManagerActivity)context).progressDialog =
								ProgressDialog.show(context, "", 
				        				"Loading, please wait...", true);
					}
				});
				// Launch the camera after a short delay so the loading dialog shows first
				((PhotoManagerActivity)context).handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						   intent.putExtra(MediaStore.EXTRA_OUTPUT, myProfileImageUri);
						   ((Activity)context).startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);					
					}
				}, 500);
			}

			/**
			 * The gallery returns only a content uri, which onActivityResult then crops into the
			 * slot's file.
			 */
			private void openMediaBrowser() {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setType("image/*");
				
				((Activity)context).startActivityForResult(intent, PICKER);
			}
        }

		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * Uses the same slot numbering as the click listener, so the file shown for an updated
		 * cell is the one the crop wrote.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				// convertView is null, we need to inflate a new view
				LayoutInflater vi = LayoutInflater.from(getContext());
				v = vi.inflate(R.layout.photo_manager_grid_item, parent, false);

				ImageButton image = (ImageButton)v.findViewById(R.id.photo_manager_grid_image);
			}

			ImageButton image = (ImageButton)v.findViewById(R.id.photo_manager_grid_image);
			int offset = 101;
			if(items.get(position).isPublic == false) {
				offset = 106;
			}

			File file = Utils.getOutputMediaFile(offset + position);

			String pictureURL =
					getPictureMediaURL(userProfile, items.get(position).getPictureOrder());
			
			final PhotoManagerThumb thumb = items.get(position);
			// The remote picture is shown only for a slot the server has that is neither removed
			// nor replaced, and only if an image loader was available.
			if (!Utils.isEmptyResult(pictureURL)
					&& thumb.exists() && thumb.deleted() == false && thumb.updated() == false) {

				Log.d(PhotoManagerActivity.TAG, "[ImageAdapter1] url: " + pictureURL);
				if (imageLoader != null) {
					imageLoader.displayImage(pictureURL, image);
				}
			} else if (thumb.deleted() == false && thumb.updated()) {
				image.setImageURI(Utils.getOutputMediaFileUri(offset + position, getContext()));
			} else {
				// Empty slots and slots marked for removal get the default user icon.
				image.setImageResource(Utils.loadDefaultUserIcon());
			}

			// A new listener is attached on every bind, so a recycled view always acts on the
			// position it shows now.
			image.setOnClickListener(new GridItemOnClickListener(getContext(), position));					
			image.setOnTouchListener(new ButtonHighlighterOnTouchListener(image));

			TextView main = (TextView)v.findViewById(R.id.photo_manager_grid_item_main);
			// The label marking the main picture is made visible for main thumbs.
			if(items.get(position).isMain()) {
				main.setVisibility(View.VISIBLE);
			}
			return v;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public PhotoManagerThumb getItem(int position) {
			return null;
		}       
    }
    
	/**
	 * State of one picture slot: the server has a picture (exists), a new local one is waiting
	 * (updated), or the slot is marked for removal (deleted). The order never changes.
	 */
	public static class PhotoManagerThumb {
		@Override
		public String toString() {
			return "PhotoManagerThumb [res=" + res + ", isMain=" + isMain
					+ ", isPublic=" + isPublic + ", updated=" + updated
					+ ", pictureOrder=" + pictureOrder + ", deleted=" + deleted
					+ ", exists=" + exists + ", pictureURL=" + pictureURL
					+ ", thumbURL=" + thumbURL + "]";
		}

		private int res;
    	private boolean isMain = false;
		private boolean isPublic = true;
		private boolean updated;
		private final int pictureOrder;
		private boolean deleted;
		private boolean exists;
		private String pictureURL;
		private String thumbURL;

		public PhotoManagerThumb(int pictureOrder, int res, boolean isMain) {
    		this.pictureOrder = pictureOrder;
    		this.res = res;
    		this.isMain = isMain;
    	}
		
		public PhotoManagerThumb(int pictureOrder, int res, boolean isMain, boolean isPublic) {
    		this.pictureOrder = pictureOrder;
    		this.res = res;
    		this.isMain = isMain;
    		this.isPublic = isPublic;
    	}
		
		public void setExists(boolean exists) {
			this.exists = exists;
		}
		
		public boolean exists() {
			return exists;
		}
		
		public void setIsMain(boolean value) {
			isMain = value;
		}
		
		public boolean isMain() {
			return isMain;
		}

		public int getPictureOrder() {
			return pictureOrder;
		}

		public int getRes() {
			return res;
		}
		
		/**
		 * This setter keeps the two flags opposite. True clears deleted, and false sets it, so
		 * clearing updated through here also marks the slot for removal.
		 */
		public void setUpdated(boolean updated) {	
			this.updated = updated;
			if(updated) {
				deleted = false;
			} else {
				deleted = true;
			}
		}
		
		public boolean updated() {
			return updated;
		}
		
		public void setDeleted(boolean deleted) {
			this.deleted = deleted;
		}

		public String getPictureURL() {
			return pictureURL;
		}

		public void setPictureURL(String pictureURL) {
			this.pictureURL = pictureURL;
		}

		public String getThumbURL() {
			return thumbURL;
		}

		public void setThumbURL(String thumbURL) {
			this.thumbURL = thumbURL;
		}		

		public boolean deleted() {
			return deleted;
		}

		/**
		 * The order padded to two digits, so order 3 gives "image-03".
		 */
		public String getFieldName() {
			return "image-" + String.format("%02d", pictureOrder);
		}

		/**
		 * Local media file number for this slot: order 1 gives 101. It matches the grid's slot
		 * number only when pictureOrder equals grid position plus offset minus 100.
		 */
		public int getMediaTypeImage() {
			return 100 + pictureOrder;
		}
	}
	
	/**
	 * Uploads the updated slots one at a time, then always passes the slots marked deleted to
	 * DeletePicture. It is an inner class so it can read allThumbs and the shared profile helpers.
	 */
	public class PostPicture extends AsyncTask<Void, Void, Response> {

		private UserProfile userProfile;
		private ProgressDialog refreshDialog;
		private WeakReference<Activity> weakActivity;
		private final ArrayList<PhotoManagerThumb> picturesToBeUploaded;
		private ImageLoader imageLoader;

		public PostPicture(Activity activity, ArrayList<PhotoManagerThumb> picturesToBeUploaded) {
			userProfile = AppData.getInstance().userProfile;
			this.weakActivity = new WeakReference<Activity>(activity);
			refreshDialog = new ProgressDialog(weakActivity.get());
			this.picturesToBeUploaded = picturesToBeUploaded;
			MyApplication app = (MyApplication)activity.getApplicationContext();
			
	        if(app.getImageLoader() != null) {
	        	this.imageLoader = app.getImageLoader();
	        }
			
		}
		
		@Override
		protected void onPreExecute() {
			this.refreshDialog.setMessage("Uploading pictures, please wait..");
			this.refreshDialog.setCancelable(true);
			this.refreshDialog.setTitle("");

			// The progress dialog appears only when there is something to upload.
			if(picturesToBeUploaded != null && picturesToBeUploaded.size() > 0) {
				this.refreshDialog.show();
			}
		}

		@Override
		protected Response doInBackground(Void... params) {
			// An empty list returns null without any network call; onPostExecute still runs and
			// starts the deletions.
			if(picturesToBeUploaded == null || picturesToBeUploaded.size() == 0) {
				return null;
			}
			Response response = null;

			NetConnection netConn = NetConnection.getInstance();

			for (PhotoManagerThumb pic : picturesToBeUploaded) {
				Log.d("ResonsePicList", pic.getMediaTypeImage() + "" + pic.getPictureOrder());
				// one request per picture, with that picture's file and order only
				MultipartEntity reqEntity = new MultipartEntity();
				// Reads the slot's file by 100 plus order, which is the file the crop wrote for
				// that slot.
				File f = Utils.getOutputMediaFile(pic.getMediaTypeImage());
				try {
			    	// Only updated thumbs get parts, and onBackPressed queues nothing else.
			    	if(pic.updated()) {
				    	reqEntity.addPart("profile_picture", new FileBody(f, "image/jpeg"));
				    	reqEntity.addPart("order", new StringBody(Integer.toString(pic.getPictureOrder())));
			    	}
	
					response = netConn.postX("/media", reqEntity, "http://api2.appvendor.example");
				} catch (Exception e) {
					// Any exception during the request is treated like a failed response.
					response = null;
				}
				// a failed upload ends the loop, so its result is the one told
				if (response == null || !response.isOK()) {
					break;
				}
			}	
			
			// After a full run this is the last picture's response; after a failure it is the
			// failing response, or null.
			return response;
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void executeParallel(Void ... params)
		{
		    // From API 11 on, the task runs on the thread pool instead of the default serial
		    // queue, so it does not wait behind other tasks.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		    else
		    	execute(params);
		}

		@Override
		protected void onPostExecute(Response result) {
			// Starts from the orders in the stored picture JSON. Each stored order must be a
			// decimal string, or parseInt throws.
			ArrayList<Integer> orders = new ArrayList<Integer>();
			
			String pictures = userProfile.pictures();
			String[] tokens = TextUtils.split(pictures, ",");
			
			GsonBuilder gsonBuilder = new GsonBuilder();
			Gson gson = gsonBuilder.create();

			AccountParce storedPictures = gson.fromJson(userProfile.pictures(), AccountParce.class);
			for(ProfilePic pic : storedPictures != null && storedPictures.getProfilePics() != null ? storedPictures.getProfilePics() : new ArrayList<ProfilePic>()) {
				orders.add(Integer.parseInt(pic.getOrder()));
			}

			Activity activity = weakActivity.get();
			
			// The error toast needs both pending uploads and a failed or missing result; with
			// nothing to upload, the approval message is shown.
			if (!picturesToBeUploaded.isEmpty() && (result == null || !result.isOK())) {
				Toast.makeText(activity, "There was a problem uploading your pictures, please try again.", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(activity, "Your pictures will appear after it has been approved by the screening process", Toast.LENGTH_LONG).show();
			}
			if (activity != null) {
				if (refreshDialog != null && refreshDialog.isShowing()) {
					try {
						refreshDialog.dismiss();
						refreshDialog = null;
					} catch (Exception e) {						
						Log.e(TAG, "Exception", e);
					}
				}
			}
			
			// Removing the memory and disk cache entries of each uploaded slot makes later loads
			// fetch the new picture instead of the cached old one.
			if(result != null && result.isOK()) { 				
				for (PhotoManagerThumb p : picturesToBeUploaded) {
					String pictureMediaURL = getPictureMediaURL(userProfile, p.getPictureOrder());					
					
					if (!TextUtils.isEmpty(pictureMediaURL)) {
						imageLoader.getMemoryCache().remove(pictureMediaURL);
						DiskCacheUtils.removeFromCache(pictureMediaURL, imageLoader.getDiscCache());
					}
					orders.add(p.getPictureOrder());
					if (p.isMain()) {
						// Result code 7 is set when one of the uploaded slots is the main picture.
						activity.setResult(7);
					}
				}
			}
			
			// Collected from all thumbs again, so removals made in either album are included.
			ArrayList<PhotoManagerThumb> picturesToBeDeleted = new ArrayList<PhotoManagerThumb>();
			for (PhotoManagerThumb p : allThumbs) {
				if (p.deleted())
					picturesToBeDeleted.add(p);
			}
			
			for (PhotoManagerThumb p : picturesToBeDeleted) {
				if(orders.contains(p.getPictureOrder())) {
					orders.remove((Integer)p.getPictureOrder());
				}
			}

   	    	// Ascending by order; the subtraction is fine for small slot orders.
   	    	Collections.sort(orders, new Comparator<Integer>() {
   	    	   @Override public int compare(Integer p1, Integer p2) {
   	    	       return p1.intValue() - p2.intValue();
   	    	   }
   	    	});

			// "pictures" keeps the JSON of GET /account, which the next visit refreshes

			DeletePicture deletePictureTask = new DeletePicture(activity, picturesToBeDeleted);
			// Runs even when nothing is marked for removal, because DeletePicture's onPostExecute
			// is what resets the flags and finishes the activity.
			deletePictureTask.executeParallel();
		}
	}
    
    
	@Override
	public void onBackPressed() {
        // Slots with a new cropped picture waiting to be sent.
        final ArrayList<PhotoManagerThumb> picturesToBeUploaded = new ArrayList<PhotoManagerThumb>();
        for (PhotoManagerThumb thumb : allThumbs) {
			if (thumb.updated()) {
				picturesToBeUploaded.add(thumb);
			}
        }
		
        // Slots the user chose to remove; these alone are enough to make the save dialog appear.
        final ArrayList<PhotoManagerThumb> picturesToBeDeleted = new ArrayList<PhotoManagerThumb>();
        for (PhotoManagerThumb thumb : allThumbs) {
			if (thumb.deleted()) {
				picturesToBeDeleted.add(thumb);
			}
        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Would You Like To..");
        builder.setItems(new CharSequence[]
                {"Exit And Save", "Exit Without Saving", "Cancel"},
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                // Does not close the screen here; the activity closes only when the DeletePicture
                // task started at the end of PostPicture finishes.
                case 0:
            		new PostPicture(PhotoManagerActivity.this, picturesToBeUploaded).executeParallel();
                	dialog.cancel();
                    break;
                case 1:
                    // Discards the changes: it leaves first, then clears the flags on the shared
                    // thumbs so the next visit starts clean.
                    PhotoManagerActivity.super.onBackPressed();
                    resetThumbStates();
                    break;
                case 2:
                	dialog.cancel();
                	break;
                }
            }
        });

        final AlertDialog alertDialog = builder.create();
        
		// With nothing pending, the screen closes at once with the slide-out animation and no
		// dialog.
		if (picturesToBeUploaded.isEmpty() && picturesToBeDeleted.isEmpty()) {
			super.onBackPressed();
			overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
		} else {
			alertDialog.show();
		}
	}
	
	/**
	 * Writes the fields directly so both flags end up false, since setUpdated(false) would mark
	 * every slot deleted instead. The exists flag and URLs are kept.
	 */
	private void resetThumbStates() {
		for (PhotoManagerThumb thumb : allThumbs) {
			thumb.deleted = false;
			thumb.updated = false;
		}
	}
	
    /**
     * Sends one delete request per marked slot. On success it clears that slot's cache entry,
     * local file and profile fields, then resets the flags and finishes the activity.
     */
    public class DeletePicture extends AsyncTask<Void, Void, Response> {
		private WeakReference<Activity> weakActivity;
		private ProgressDialog refreshDialog;
		private final ArrayList<PhotoManagerThumb> picturesToBeDeleted;			
		private ImageLoader imageLoader;

		UserProfile userProfile = AppData.getInstance().userProfile;
 
		public DeletePicture(Activity activity, ArrayList<PhotoManagerThumb> picturesToBeDeleted) {
			this.weakActivity = new WeakReference<Activity>(activity);
			this.refreshDialog = new ProgressDialog(weakActivity.get());
			this.picturesToBeDeleted = picturesToBeDeleted;
			MyApplication app = (MyApplication)activity.getApplicationContext();
			
			imageLoader = app.getImageLoader();
		}

		@Override
		protected void onPreExecute() {
			this.refreshDialog.setMessage("Deleting pictures, please wait..");
			this.refreshDialog.setCancelable(true);
			this.refreshDialog.setTitle("");

			if(picturesToBeDeleted != null && picturesToBeDeleted.size() > 0) {
				this.refreshDialog.show();
			}
		}

		@Override
		protected Response doInBackground(Void... params) {
			Response response = null;

			// A null list skips the network; onPostExecute still resets the flags and finishes.
			if(picturesToBeDeleted == null){
				return response;
			}
			List<Integer> pictureOrders = new ArrayList<Integer>();
			NetConnection netConn;
			
			netConn = NetConnection.getInstance();
			
			for (PhotoManagerThumb pic : picturesToBeDeleted) {
				pictureOrders.add(pic.getPictureOrder());
				
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("type", "profile_picture"));
				data.add(new BasicNameValuePair("order", Integer.toString(pic.getPictureOrder())));
				
				response = netConn.deleteX("/media", data);
				
				// deleteX gives null when the server cannot be reached
				if (response != null && response.isOK()) {
					String pictureMediaURL = getPictureMediaURL(userProfile, pic.getPictureOrder());
					if (!TextUtils.isEmpty(pictureMediaURL)) {
						imageLoader.getMemoryCache().remove(pictureMediaURL);
					}
					// 100 plus order is the same file number PostPicture uploads from, so a
					// removed slot leaves no stale local file.
					File f = Utils.getOutputMediaFile(100 + pic.getPictureOrder());
					if(f != null) {
						Log.d(PhotoManagerActivity.TAG, "[photomanager] delete file locally: " + f.delete());
					}
					// Clears the slot's picture and thumb in the local profile so other screens
					// stop showing it.
					userProfile.setPicture(pic.getPictureOrder(), null);
					userProfile.setThumb(pic.getPictureOrder(), null);
				}
			}

			// Only the last delete's response is returned, so the check in onPostExecute sees only
			// the final request.
			return response;
		}
		
		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		public void executeParallel(Void ... params)
		{
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		    	executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
		    else
		    	execute(params);
		}
		
		@Override
		protected void onPostExecute(Response result) {			
			Activity activity = weakActivity.get();
			// release the dialog box			
			if (activity != null) {
				if (refreshDialog != null && refreshDialog.isShowing()) {
					refreshDialog.dismiss();
				}
			}
			
			// Result code 6 is set when the last delete succeeded and a removed slot was the main
			// picture.
			if(result != null && result.isOK()) {
				for (PhotoManagerThumb thumb : picturesToBeDeleted) {
					if (thumb.isMain()) {
						Log.d(TAG, "[myprofile] photo deleted is main so setResult");
						activity.setResult(6);
					}
				}
			}
			// Flags on the shared thumbs are cleared before closing, so they do not carry into the
			// next visit.
			resetThumbStates();
			activity.finish();
		}
	}
}
