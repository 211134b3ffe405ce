/*
 * Builds and at once shows AlertDialogs for an Activity: yes/cancel confirmations, error and info
 * notices, a premium feature list drawn by PremiumAdapter, plain and single-choice lists, and two
 * file-name dialogs. The name dialogs check the target file on disk and report clashes through
 * ToastManager. They close the soft keyboard through hideKeyboard and hand the result to a
 * callback. The confirm, error and info dialogs are not cancelable, so only a button closes them.
 * Each call builds a new dialog and keeps no state between calls.
 */
package ixlevel.utils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ixlevel.utils.R;
import ixlevel.utils.resource.FileRenameCallback;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.ui.PremiumAdapter.PremiumBenefitItem;
import ixlevel.utils.ui.PremiumAdapter.PremiumItem;
import ixlevel.utils.ui.PremiumAdapter.PremiumMessageItem;
import ixlevel.utils.ui.PremiumAdapter.PremiumTitle;

public class DialogUtils {

    /**
     * Resolves both resource ids to strings and delegates, so the string overload holds the one
     * dialog setup.
     */
    public static void askConfirm(final Activity ctx, final int title, int message, final DialogInterface.OnClickListener l) {
        askConfirm(ctx, ctx.getResources().getString(title), ctx.getResources().getString(message), l);
    }

    public static void askConfirm(final Activity ctx, String title, String message, final DialogInterface.OnClickListener l) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        // Back or an outside tap cannot close it. The user must press yes, which runs l, or
        // cancel, whose null listener only dismisses.
        builder.setMessage(message).setTitle(title).setCancelable(false)
                .setPositiveButton(R.string.button_yes, l)
                .setNegativeButton(R.string.button_cancel, null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Warning-icon notice whose single button has an empty handler, so pressing it just dismisses.
     */
    public static void displayError(Activity ctx, final int title, final int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.got_it),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Two-button notice: the negative button uses cancelLabel and cancelListener, and the positive
     * one uses okLabel and okListener. Both labels are string resource ids.
     */
    public static void displayError(Activity ctx, final int title, final int message, int cancelLabel, DialogInterface.OnClickListener cancelListener,
                                    int okLabel, DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setCancelable(false)
                .setNegativeButton(ctx.getString(cancelLabel), cancelListener)
                .setPositiveButton(ctx.getString(okLabel), okListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The listener is attached to the single "got it" button.
     */
    public static void displayError(Activity ctx, final int title, final int message, final DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.got_it), okListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * String overload of the one-button notice, for text not held in resources.
     */
    public static void displayError(Activity ctx, final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle(title).setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.got_it),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Same as the one-button error notice but with the info icon. Its empty handler only
     * dismisses.
     */
    public static void displayInfo(Activity ctx, final int title, final int message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title).setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.got_it),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Info notice whose "got it" button runs positive as the dialog closes.
     */
    public static void displayInfo(Activity ctx, final int title, final int message, final DialogInterface.OnClickListener positive) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title).setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.got_it), positive);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * String overload of the plain info notice.
     */
    public static void displayInfo(Activity ctx, final String title, final String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setMessage(message).setIcon(android.R.drawable.ic_dialog_info)
                .setTitle(title).setCancelable(false)
                .setPositiveButton(ctx.getString(R.string.got_it),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Builds the rows in display order: an optional message row and a feature heading, then one
     * benefit row per entry of the benefits array, paired by index with benefitDescriptions.
     */
    public static void displayPremiumBenefits(Activity ctx, final int title, final int message, final int benefits, final int benefitDescriptions, final DialogInterface.OnClickListener okListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        List<PremiumItem> items = new ArrayList<>();
        String[] ben = ctx.getResources().getStringArray(benefits);
        String[] descr = ctx.getResources().getStringArray(benefitDescriptions);
        // A message of 0 means no message, so both the message row and the heading are left out.
        // The overload without a message relies on this.
        if (message != 0) {
            items.add(new PremiumMessageItem(message));
            items.add(new PremiumTitle(R.string.premium_features));
        }
        // Loops over ben, so descr must have at least as many entries. A shorter array throws
        // ArrayIndexOutOfBoundsException, and extra descriptions are ignored.
        for (int i = 0; i < ben.length; i++) {
            items.add(new PremiumBenefitItem(ben[i], descr[i]));
        }
        PremiumAdapter adapter = new PremiumAdapter(ctx, items);
        // The rows get no click listener. Only ok runs okListener, and cancel just closes.
        builder.setTitle(title).setAdapter(adapter, null);
        builder.setNegativeButton(R.string.button_cancel, null);
        builder.setPositiveButton(R.string.button_ok, okListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static void displayPremiumBenefits(Activity ctx, final int title, final int benefits, final int benefitDescriptions, final DialogInterface.OnClickListener okListener) {
        displayPremiumBenefits(ctx, title, 0, benefits, benefitDescriptions, okListener);
    }

    /**
     * Asks for a new file name in directory path. The file is path plus the typed text plus
     * extension, so extension must carry its own dot: "/docs", "notes" and ".txt" give
     * "/docs/notes.txt".
     */
    public static void enterNameDialog(final Activity activity, final String path, final String extension, final EnterFileNameCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.file_save, null);
        builder.setView(layout);
        builder.setTitle(R.string.dialog_enter_name_title);
        final EditText fileName = (EditText) layout.findViewById(R.id.filename);
        fileName.requestFocus();
        Button save = (Button) layout.findViewById(R.id.save);
        Button cancel = (Button) layout.findViewById(R.id.cancel);
        // Save and cancel belong to the inflated layout, not to the builder, so the dialog never
        // closes by itself. Each handler dismisses alert explicitly.
        final AlertDialog alert = builder.create();
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                File check = new File(path, fileName.getText().toString() + extension);
                // On a clash the dialog stays open with a toast, so the user can change the name.
                // The callback runs only for a free name.
                if (check.exists()) {
                    ToastManager.getInstance().showLongToast(activity, R.string.dialog_enter_name_file_exists);
                } else {
                    // The keyboard is hidden before dismissal, while the field is still attached
                    // to the window whose token hideKeyboard reads.
                    hideKeyboard(activity, fileName);
                    callback.onNameEntered(check.getAbsolutePath(), check.getName());
                    alert.dismiss();
                }

            }
        });
        // Cancel reports onNameCancalled before closing. A back press still closes this
        // default-cancelable dialog without any callback.
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                callback.onNameCancalled();
                hideKeyboard(activity, fileName);
                alert.dismiss();
            }
        });
        alert.show();
    }

    /**
     * Clears focus first, then asks the input method service to hide the soft keyboard of the
     * window holding editText. Flag 0 hides it no matter how it was opened.
     */
    static void hideKeyboard(Context ctx, EditText editText) {
        editText.clearFocus();
        // hides the keyboard
        InputMethodManager keyboard = (InputMethodManager) ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * Lets the user edit a file's base name while its extension stays fixed, then moves the file
     * through FileUtils and reports the outcome.
     */
    public static void renameDialog(final Activity activity, final File file, final FileRenameCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = LayoutInflater.from(activity);
        View layout = inflater.inflate(R.layout.dialog_rename, null);
        builder.setView(layout);
        builder.setTitle(R.string.dialog_rename_title);
        // split the file name into base name and extension (extension keeps its leading dot)
        String name = file.getName();
        // lastIndexOf splits at the final dot only, so "photo.tar.gz" gives "photo.tar" and ".gz".
        // A leading dot, as in ".profile", leaves an empty base name and ".profile" as the
        // extension.
        int dotIndex = name.lastIndexOf(".");
        final String extension;
        if (dotIndex == -1) {
            extension = "";
        } else {
            extension = name.substring(dotIndex);
            name = name.substring(0, dotIndex);
        }
        final EditText nameEdit = (EditText) layout.findViewById(R.id.dialog_rename_name_edit);
        nameEdit.setSingleLine(false);
        nameEdit.setText(name);
        final EditText extEdit = (EditText) layout.findViewById(R.id.dialog_rename_name_ext);
        extEdit.setText(extension);
        // The extension is shown but disabled, so it is re-appended unchanged to whatever base
        // name is typed.
        extEdit.setEnabled(false);
        builder.setPositiveButton(R.string.button_update,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        hideKeyboard(activity, nameEdit);
                        String newName = nameEdit.getText().toString();
                        // The target is the original directory plus the new base name plus the old
                        // extension, so "/a/photo.jpg" renamed to "trip" becomes "/a/trip.jpg".
                        String newPath = file.getParent() + File.separator + newName;
                        File check = new File(newPath + extension);
                        // Builder buttons close the dialog after this handler, so on a clash the
                        // user sees only the toast and no callback runs. An unchanged name also
                        // counts as a clash, since that file exists.
                        if (check.exists()) {
                            ToastManager.getInstance().showLongToast(activity, R.string.dialog_rename_file_exists);
                        } else {
                            // The callback gets the move result together with the new path,
                            // whether or not the move succeeded.
                            boolean result = FileUtils.moveFileFromOneLocationToAnother(file, check);
                            callback.onRenameFinished(result, check.getAbsolutePath());
                        }
                    }
                });
        builder.setNegativeButton(R.string.button_cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // onRenameCancalled runs only for this button. A back press dismisses
                        // without a callback.
                        callback.onRenameCancalled();
                        hideKeyboard(activity, nameEdit);
                    }
                });
        builder.create().show();
    }

    /**
     * A title of -1 leaves the dialog untitled. The array is a string-array resource id, and
     * picking an item runs listener with its index and closes the dialog.
     */
    public static void showList(Activity activity, int title, int array, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != -1) {
            builder.setTitle(activity.getString(title));
        }
        builder.setItems(array, listener);
        builder.create().show();
    }

    /**
     * Same list, built from an in-memory array of labels.
     */
    public static void showList(Activity activity, int title, CharSequence[] array, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != -1) {
            builder.setTitle(activity.getString(title));
        }
        builder.setItems(array, listener);
        builder.create().show();
    }

    /**
     * selected is the index shown as checked at first. Choosing an item runs listener, but a
     * single-choice list does not close by itself, so closing is left to the listener or to back.
     */
    public static void showSingleChoiceList(Activity activity, int title, int array, int selected, DialogInterface.OnClickListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (title != -1) {
            builder.setTitle(activity.getString(title));
        }
        builder.setSingleChoiceItems(array, selected, listener);
        builder.create().show();
    }

}
