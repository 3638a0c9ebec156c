/*
 * Shows one alert dialog described entirely by the starting intent's extras, and reports the
 * button pressed through the activity result. onCreate passes the extras to the framework's
 * managed-dialog calls, but only once both BundleScrubber checks return true. showDialog leads to
 * onCreateDialog, which builds the icon and title, and to onPrepareDialog, which applies the
 * message, the cancel flags and up to three buttons through setButton. Each button listener sets
 * its result code and finishes. A missing or unknown dialog id finishes the activity at once with
 * no result set.
 */
package com.talvovo.microphone.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.talvovo.microphone.My;
import com.talvovo.microphone.R;
import com.talvovo.microphone.bundle.BundleScrubber;

public class DialogActivity extends Activity 
{
   /**
    * Every extra key is built by appending a suffix to My.KEYS.ACTION_PARAM. The three button
    * families add _TIT for the label and _RSP for whether pressing the button reports a result, so
    * the OK label key ends in APP_DIALOG_BTN_OK_TIT.
    */
   public static final String PARAM_DIALOG_ID  = My.KEYS.ACTION_PARAM +"APP_DIALOG_ID";
   public static final String PARAM_DIALOG_MESSAGE   = My.KEYS.ACTION_PARAM + "APP_DIALOG_MESSAGE";

   public static final String PARAM_DIALOG_CANCELLABLE = My.KEYS.ACTION_PARAM + "APP_DIALOG_CANCELLABLE";

   public static final String PARAM_DIALOG_CANCELLABLE_OUTSIDE = My.KEYS.ACTION_PARAM + "APP_DIALOG_CANCELLABLE_O";
   
   public static final String PARAM_DIALOG_BUTTON = My.KEYS.ACTION_PARAM + "APP_DIALOG_BTN";

   private static final String PARAM_DIALOG_BUTTON_cancel = My.KEYS.ACTION_PARAM + "APP_DIALOG_BTN_CNSL";
   public static final String PARAM_DIALOG_BUTTON_CANCEL_TITLE = PARAM_DIALOG_BUTTON_cancel + "_TIT";
   public static final String PARAM_DIALOG_BUTTON_CANCEL_RESPONSE = PARAM_DIALOG_BUTTON_cancel +"_RSP";
   
   private static final String PARAM_DIALOG_BUTTON_ok = My.KEYS.ACTION_PARAM + "APP_DIALOG_BTN_OK";
   public static final String PARAM_DIALOG_BUTTON_OK_TITLE = PARAM_DIALOG_BUTTON_ok + "_TIT";
   public static final String PARAM_DIALOG_BUTTON_OK_RESPONSE = PARAM_DIALOG_BUTTON_ok +"_RSP";
   
   private static final String PARAM_DIALOG_BUTTON_done = My.KEYS.ACTION_PARAM + "APP_DIALOG_BTN_DONE";
   public static final String PARAM_DIALOG_BUTTON_DONE_TITLE = PARAM_DIALOG_BUTTON_done + "_TIT";
   public static final String PARAM_DIALOG_BUTTON_DONE_RESPONSE = PARAM_DIALOG_BUTTON_done + "_RSP";


   /**
    * Result codes passed to setResult. The cancel code 0 has the same value as
    * Activity.RESULT_CANCELED, so a caller cannot tell a Cancel press from the activity closing
    * without a result.
    */
   public static final int DIALOG_RESULT_BUTTON_CANCEL = 0;
   public static final int DIALOG_RESULT_BUTTON_OK = 1;
   public static final int DIALOG_RESULT_BUTTON_DONE = 2;


   /**
    * DIALOG_INVALID is also the default for a missing id extra, so an intent without one ends in
    * finish().
    */
   public static final int DIALOG_INVALID = 0;
   public static final int DIALOG_ALERT = 1;


   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      final Intent parentIntent = getIntent();
      final boolean scrub = BundleScrubber.scrub(parentIntent, true);
      if (scrub)
      {
         final Bundle parameters = parentIntent.getExtras();

         // Extras are read only when both scrub calls return true; otherwise control falls through
         // to finish().
         if (BundleScrubber.scrub(parameters))
         {
            final int dialogId = parameters.getInt(PARAM_DIALOG_ID, DIALOG_INVALID);


            if (dialogId != DIALOG_INVALID)
            {
                // Returning here keeps the activity alive behind the dialog; the button and cancel
                // listeners are what finish it later.
                showDialog(dialogId, parameters);
                return;
            }
         }
      }
      finish();
   }


   @Override
   @Deprecated
   protected Dialog onCreateDialog(int id, Bundle parameters)
   {


      switch (id)
      {
         case  DIALOG_ALERT:
         {
            final AlertDialog.Builder builder = new AlertDialog.Builder(DialogActivity.this);

            builder.setIcon(R.drawable.app_icon);

            builder.setTitle(R.string.app_name);
            // Back or a touch outside (when the extras allow them) ends the activity too.
            builder.setOnCancelListener(dialog -> finish());
            
            final Dialog dialog = builder.create();
            onPrepareDialog(id, dialog, parameters);
            return dialog;
         }
      }
      // Any id other than DIALOG_ALERT ends the activity before deferring to the base
      // implementation.
      finish();
      return super.onCreateDialog(id, parameters);
   }

   @Override
   @Deprecated
   protected void onPrepareDialog(int id, Dialog dialog, Bundle args)
   {
      final AlertDialog alertDialog;
      
      switch (id)
      {
         case  DIALOG_ALERT:
            
            // Message, cancel flags and buttons are set here; onCreateDialog runs this too, as the
            // dialog lays out only what is set before its onCreate. Missing boolean extras
            // read as false, so by default the dialog is neither cancellable nor closed by
            // touching outside it.
            alertDialog = (AlertDialog) dialog;
            
            if (alertDialog != null)
            {

               final String alertMessage= args.getString(PARAM_DIALOG_MESSAGE);
               alertDialog.setMessage(alertMessage);


               final boolean alertCancelable = args.getBoolean(PARAM_DIALOG_CANCELLABLE);
               alertDialog.setCancelable(alertCancelable);

               final boolean alertCancelableOutside = args.getBoolean(PARAM_DIALOG_CANCELLABLE_OUTSIDE);

               alertDialog.setCanceledOnTouchOutside(alertCancelableOutside);

               setButton(alertDialog, args, Dialog.BUTTON_POSITIVE, PARAM_DIALOG_BUTTON_OK_TITLE, PARAM_DIALOG_BUTTON_OK_RESPONSE, alertDialog_onOkClick);
               setButton(alertDialog, args, Dialog.BUTTON_NEGATIVE, PARAM_DIALOG_BUTTON_CANCEL_TITLE, PARAM_DIALOG_BUTTON_CANCEL_RESPONSE, alertDialog_onCancelClick);
               setButton(alertDialog, args, Dialog.BUTTON_NEUTRAL, PARAM_DIALOG_BUTTON_DONE_TITLE, PARAM_DIALOG_BUTTON_DONE_RESPONSE, alertDialog_onDoneClick);


            }
               break;
         default:
            
            // Reached for any id other than DIALOG_ALERT, so an unexpected id closes the activity
            // instead of leaving a dialog with no message or buttons.
            finish();
            break;
      }

   }

   /**
    * Adds the button at position which only when a label extra exists. Its listener is attached
    * only if the matching response boolean is true, and a missing response extra reads as false.
    * With a null listener the button still shows, but none of the result listeners below runs for
    * it. Without a label, any button already present at that position is hidden; getButton can
    * return null before the dialog has built its views, hence the check.
    */
   private void setButton(AlertDialog alertDialog, Bundle args, int which, String titleKey, String responseKey, DialogInterface.OnClickListener listener)
   {
      final String title = args.getString(titleKey);
      if (title != null)
      {
         final boolean response = args.getBoolean(responseKey);

         alertDialog.setButton(which, title, response ? listener : null);
      }
      else
      {
         final Button btn=alertDialog.getButton(which);
         if (btn != null)
         {
            btn.setVisibility(View.GONE);
         }
      }
   }
   
   /**
    * Each of the three listeners records its own result code with an empty intent and then
    * finishes; the code, not the intent, tells the caller which button was pressed.
    */
   DialogInterface.OnClickListener alertDialog_onCancelClick = new DialogInterface.OnClickListener()
   {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
         DialogActivity.this.setResult(DialogActivity.DIALOG_RESULT_BUTTON_CANCEL, new Intent());
         finish();
      }
   };

   DialogInterface.OnClickListener alertDialog_onOkClick = new DialogInterface.OnClickListener()
   {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
         DialogActivity.this.setResult(DialogActivity.DIALOG_RESULT_BUTTON_OK, new Intent());
         finish();
      }
   };

   DialogInterface.OnClickListener alertDialog_onDoneClick = new DialogInterface.OnClickListener()
   {

      @Override
      public void onClick(DialogInterface dialog, int which)
      {
         DialogActivity.this.setResult(DialogActivity.DIALOG_RESULT_BUTTON_DONE, new Intent());
         finish();
      }
   };

}
