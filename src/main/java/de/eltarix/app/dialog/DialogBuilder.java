/*
 * Wraps AlertDialog construction. A constructor fixes the title, then configure, configureList or
 * configureView builds the dialog as a plain message, a single-choice list or an inflated custom
 * view, and show displays it. The builder is itself the click listener for buttons and list items
 * and forwards outcomes to an optional DialogListener. The handled flag ties onClick to the
 * dismiss listener so that, with a listener set, each showing reports exactly one positive or
 * negative outcome. setHtmlMessage and show do nothing until a configure method has created the
 * dialog.
 */
package de.eltarix.app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.Spanned;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import de.eltarix.log.Logger;

public class DialogBuilder implements DialogInterface.OnClickListener{

    public interface DialogListener{
        void onPositive(DialogBuilder dialog);
        void onNegative(DialogBuilder dialog);
    }

    private View dialogView;
    private AlertDialog dialog;
    private String title;
    private int iconTint;

    private Object tag;
    private DialogListener listener;
    /**
     * Reset by each show and set by a button click; while it is false, a dismissal is reported as
     * negative.
     */
    private boolean handled;
    /**
     * Holds -1 until a list dialog is configured, then the initial or last tapped item index.
     */
    private int selectedItem;

    //region Factory

    public DialogBuilder(){
        dialogView = null;
        dialog = null;
        title = "";
        iconTint = -1;
        tag = null;
        listener = null;
        handled = false;
        selectedItem = -1;
    }

    public DialogBuilder(Context context, int titleId, int iconTint){
        dialogView = null;
        dialog = null;
        this.title = context.getString(titleId);
        this.iconTint = iconTint;
        tag = null;
        listener = null;
        handled = false;
        selectedItem = -1;
    }

    /**
     * When tint is 0 or more it is a color resource id, and the drawable is wrapped before
     * tinting. A null drawable leaves the dialog without an icon.
     */
    private void applyIcon(Context context, AlertDialog.Builder builder, int iconId, int tint){
        Resources resources = context.getResources();
        Drawable icon = ResourcesCompat.getDrawable(resources, iconId, null);
        if(icon != null){
            if(tint >= 0) {
                icon = android.support.v4.graphics.drawable.DrawableCompat.wrap(icon);
                android.support.v4.graphics.drawable.DrawableCompat.setTint(icon, ResourcesCompat.getColor(resources, tint, null));
            }
            builder.setIcon(icon);
        }
    }

    //endregion

    //region Accessors

    public AlertDialog getDialog(){
        return dialog;
    }

    public final View findView(int resourceId){
        // Returns null unless configureView has inflated a layout.
        return (dialogView == null)?null:dialogView.findViewById(resourceId);
    }

    public DialogBuilder setHtmlMessage(Context context, int resourceId){
        // Ignored when no dialog exists yet; otherwise replaces the message with the resource
        // string parsed as HTML.
        if(dialog != null){
            Spanned text;
            // From API 24, fromHtml needs a flags argument; 0 selects the legacy parsing mode.
            if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                text = Html.fromHtml(context.getString(resourceId), 0);
            }else{
                text = Html.fromHtml(context.getString(resourceId));
            }
            dialog.setMessage(text);
        }
        return this;
    }

    //region Configure

    public DialogBuilder configureByResId(Context context, int contentId, int iconId, int tint, int posButtonId, int negButtonId){
        return configure(context, context.getString(contentId), iconId, tint, posButtonId, negButtonId);
    }

    /**
     * A negative iconId, posButtonId or negButtonId leaves out that icon or button. Each call
     * replaces any dialog built before.
     */
    public DialogBuilder configure(Context context, String content, int iconId, int tint, int posButtonId, int negButtonId){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if(iconId >= 0) {
            applyIcon(context, builder, iconId, tint);
        }

        if(posButtonId >= 0) {
            // Both buttons route to this object's onClick, which tells them apart by button
            // constant.
            builder.setPositiveButton(posButtonId, this);
        }
        if(negButtonId >= 0) {
            builder.setNegativeButton(negButtonId, this);
        }

        dialog = builder.setMessage(content).create();

        return this;
    }

    //endregion

    //region Dialog with Options

    public DialogBuilder configureList(Context context, CharSequence[] content, int selected, int iconId, int
            tint, int posButtonId, int negButtonId){
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        if(iconId >= 0) {
            applyIcon(context, builder, iconId, tint);
        }

        // Stored before the user acts so getSelectedItem returns the preset, for example 2, even
        // if nothing is tapped; -1 checks no item.
        selectedItem = selected;
        builder.setSingleChoiceItems(content, selectedItem, this);

        if(posButtonId >= 0) {
            builder.setPositiveButton(posButtonId, this);
        }
        if(negButtonId >= 0) {
            builder.setNegativeButton(negButtonId, this);
        }

        dialog = builder.create();

        return this;
    }

    public DialogBuilder setListener(DialogListener handler){
        listener = handler;
        return this;
    }

    public int getSelectedItem(){
        return selectedItem;
    }

    //endregion

    public DialogBuilder configureView(final Context context, int viewId, int iconId, int tint,
                                       int posButtonId, int negButtonId){
        try {
            // Inflated without a parent and kept for findView. On InflateException only the log
            // entry is made, so dialogView and dialog keep their previous values.
            dialogView = LayoutInflater.from(context).inflate(viewId, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title).setView(dialogView);
            if (iconId >= 0) {
                applyIcon(context, builder, iconId, tint);
            }
            if (posButtonId >= 0) {
                builder.setPositiveButton(posButtonId, this);
            }
            if (negButtonId >= 0) {
                builder.setNegativeButton(negButtonId, this);
            }

            dialog = builder.create();

        }catch(InflateException e){
            Logger.logException(e);
        }

        return this;
    }

    //endregion

    //region Implementation

    public void show(){
        if(dialog != null) {
            // Covers closing without a button, such as the back key or an outside touch, by
            // reporting it as negative.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if(!handled){
                        if(listener != null) {
                            listener.onNegative(DialogBuilder.this);
                        }
                    }
                }
            });

            // Cleared on every show so a reused builder reports its next outcome again.
            handled = false;
            dialog.show();
        }
    }

    /**
     * btn is either a negative button constant or, in a list dialog, the tapped item index. A tap
     * on the third item stores 2 and leaves the dialog open.
     */
    @Override
    public final void onClick(DialogInterface dlg, int btn) {

        // handled is set so the dismiss listener does not report a second time.
        if(DialogInterface.BUTTON_POSITIVE == btn) {
            if(listener != null) {
                // Called before the dialog closes; getSelectedItem then gives the last tapped
                // index.
                listener.onPositive(this);
            }
            handled = true;
            dlg.dismiss();
        }else if(DialogInterface.BUTTON_NEGATIVE == btn) {
            if(listener != null) {
                listener.onNegative(this);
            }
            handled = true;
            // cancel also fires the dismiss listener, which finds handled true and stays silent.
            dlg.cancel();
        }else{
            selectedItem = btn;
        }
    }

    //endregion
}//class
