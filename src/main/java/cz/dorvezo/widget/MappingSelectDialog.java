package cz.dorvezo.widget;

import android.content.Context;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

import cz.dorvezo.util.ViewUtil;

import java.util.List;

/**
 * A single-choice list dialog over {@link StringMappingItem}s. The current item (if any) is
 * checked; picking an item closes the dialog and hands it to the listener.
 */
public class MappingSelectDialog<T> {
    /**
     * Receives the picked item.
     */
    @FunctionalInterface
    public interface OnItemSelected<T> {
        void onItemSelected(StringMappingItem<T> item);
    }

    private final Context mContext;
    private final List<StringMappingItem<T>> mItems;
    private final StringMappingItem<T> mSelected;
    private final int mTitle;
    private final OnItemSelected<T> mListener;

    /**
     * @param selected the current item, or null when none is current
     * @param title    the dialog title
     */
    public MappingSelectDialog(Context context, List<StringMappingItem<T>> items, StringMappingItem<T> selected,
                               @StringRes int title, OnItemSelected<T> listener) {
        mContext = context;
        mItems = items;
        mSelected = selected;
        mTitle = title;
        mListener = listener;
    }

    public void show() {
        CharSequence[] labels = new CharSequence[mItems.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = mItems.get(i).toString();
        }
        int checked = mSelected != null ? mItems.indexOf(mSelected) : -1;
        AlertDialog dialog = new AlertDialog.Builder(mContext)
                .setTitle(mTitle)
                .setSingleChoiceItems(labels, checked, (d, which) -> {
                    d.dismiss();
                    if (mListener != null) {
                        mListener.onItemSelected(mItems.get(which));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        ViewUtil.setDialogShowListener(dialog);
        dialog.show();
    }
}
