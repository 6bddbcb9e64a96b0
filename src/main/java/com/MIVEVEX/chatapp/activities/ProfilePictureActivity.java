/*
 * Empty activity with no behaviour beyond the platform Activity.
 */
package com.MIVEVEX.chatapp.activities;

import android.app.Activity;

public class ProfilePictureActivity extends Activity
{
}
