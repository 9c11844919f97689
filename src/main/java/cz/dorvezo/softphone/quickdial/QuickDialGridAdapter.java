/*
 * Binds each quick-dial entry in the shared storage to a grid cell, and turns gestures on those
 * cells into call actions or edit requests. Items are read by position from
 * QuickDialUtil.getStorage() both when binding and when a gesture fires, so the adapter keeps no
 * copy of the list, and storage changes or edit-mode switches rebind every cell. Each bind sets
 * the name and the edit-state look, shows a default avatar and then an optional loaded photo, and
 * subscribes the cell to busy-lamp updates when an account is found. Recycling a cell unsubscribes
 * it. In edit mode, taps and long presses go to the EditListener; outside it, single, double and
 * long taps each run their own dial action set.
 */
package cz.dorvezo.softphone.quickdial;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleObserver;
import androidx.recyclerview.widget.RecyclerView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.blf.BlfHelpers;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.libsoftphone.mergeable.MergeableNodeAttributes;
import cz.dorvezo.softphone.app.EditModeFragment;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.graphics.drawable.AvatarDrawable;
import cz.dorvezo.softphone.graphics.drawable.DrawableUtil;
import cz.dorvezo.softphone.util.Utils;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.util.GestureDetector;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

public class QuickDialGridAdapter extends RecyclerView.Adapter<QuickDialGridAdapter.QuickDialViewHolder>
    implements EditModeFragment.EditModeAdapter, QuickDialStorage.ChangeCallback, LifecycleObserver {

    /**
     * Read only in onCreateViewHolder, so setMode changes the layout of cells created afterwards;
     * holders that already exist keep the layout they were built with.
     */
    private int mMode;

    public static final int NUMBER_LINES_OF_NAME = 2;

    /**
     * Receives edit-mode requests from cells: openEdit gets the adapter position, deleteQd the
     * bound item's id, and startDrag the holder whose drag should begin.
     */
    public interface EditListener{
        void openEdit(int adapterPosition);
        void deleteQd(String itemId);
        void startDrag(RecyclerView.ViewHolder viewHolder);
    }

    private boolean mEditMode = false;
    private final EditListener mEditListener;

    public QuickDialGridAdapter(EditListener editListener,ImageLoader imageLoader) {
        mEditListener = editListener;
        mImageLoader = imageLoader;
    }

    public class QuickDialViewHolder extends RecyclerView.ViewHolder {
        public ContactCircleView mPhoto;
        public TextView mName;
        public TextView mBlfStatus;
        public View mDeleteQd;
        /**
         * Id of the item last bound to this holder, set in onBindViewHolder; the delete button and
         * the asynchronous avatar callback both rely on it.
         */
        public String mQdItemId;

        public QuickDialViewHolder(View itemView) {
            super(itemView);
            mPhoto = itemView.findViewById(R.id.photo);
            mName = itemView.findViewById(R.id.name);
            mBlfStatus = itemView.findViewById(R.id.blf_status);
            mDeleteQd = itemView.findViewById(R.id.delete_qd);
            mDeleteQd.setOnClickListener(
                    (view) -> deleteQd(mQdItemId)
            );

            // Each handler checks mEditMode when the gesture happens rather than when the holder
            // is built, so one listener serves both modes.
            GestureDetector gd = new GestureDetector("QuickDial grid", new GestureDetector.GestureListener() {
                @Override
                public void onClick(View view) {
                    if (mEditMode) {
                        openEdit(getAdapterPosition());
                        return;
                    }
                    performAction(QuickDialViewHolder.this, DialActionSet.dialActionSetForSingleTap());
                }

                @Override
                public void onDoubleClick(View view) {
                    if (mEditMode) {
                        return;
                    }
                    performAction(QuickDialViewHolder.this, DialActionSet.dialActionSetForDoubleTap());
                }

                @Override
                public boolean onLongClick(View view) {
                    if (mEditMode) {
                        mEditListener.startDrag(QuickDialViewHolder.this);
                    }else {
                        performAction(QuickDialViewHolder.this,
                            DialActionSet.dialActionSetForLongPress());
                    }
                    // The long press is consumed in both modes, whether it started a drag or ran
                    // an action.
                    return true;
                }
            });
            gd.setToView(itemView);
        }

        /**
         * When canEdit is false in edit mode, the cell is dimmed to half alpha, cannot be clicked
         * or long-pressed, and hides its delete button. Leaving edit mode restores every cell to
         * fully enabled.
         */
        private void toggleEditMode(boolean editMode, boolean canEdit){
            if (editMode) {
                itemView.setAlpha(canEdit ? 1 : 0.5f);
                itemView.setClickable(canEdit);
                itemView.setLongClickable(canEdit);
                mDeleteQd.setVisibility(canEdit ? View.VISIBLE: View.GONE);
            } else {
                itemView.setAlpha(1);
                itemView.setClickable(true);
                itemView.setLongClickable(true);
                mDeleteQd.setVisibility(View.GONE);
            }
        }

        /**
         * The cast holds because onCreateViewHolder builds every holder around a
         * QuickDialItemView.
         */
        public QuickDialItemView getItemView() {
            return (QuickDialItemView)itemView;
        }

        public void setPhoto(Bitmap bitmap) {
            mPhoto.setBitmap(bitmap);
        }

    }

    @NonNull
    @Override
    public QuickDialViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                                                       int viewType) {
        QuickDialItemView quickDialItemView = new
            QuickDialItemView(AndroidUtil.getContext(), mMode);
        return new QuickDialViewHolder(quickDialItemView);
    }


    @Override
    public void onBindViewHolder(@NonNull final QuickDialViewHolder holder, int position) {
        // The item is read live from storage, so the bound data matches whatever order storage
        // holds right now.
        final QuickDialItem quickDialItem = getItem(position);
        holder.mQdItemId = quickDialItem.getId();
        holder.mName.setText(quickDialItem.getDisplayName());
        // An item is editable only when its priority does not exceed the GUI's. For example, with
        // a GUI priority of 5, an item of priority 5 is editable, but one of priority 7 is shown
        // dimmed and locked.
        holder.toggleEditMode(isEditMode(),
            quickDialItem.getItemPriority()
            <=
            MergeableNodeAttributes.gui().priority);
        setPhoto(quickDialItem, holder);

        // The account stays null while BLF is disabled, which makes the check below unsubscribe
        // the cell.
        String account = null;
        if(SoftphoneGuiContext.instance().enableBlf.get()){
            final QuickDialContract.Setup setup = QuickDialContract.Setup.getFrom(quickDialItem);
            final QuickDialContract.AssociatedAccount associatedAccount = setup.associatedAccount;
            final boolean hasBlfAccount = associatedAccount != null
                && associatedAccount.hasScope(QuickDialContract.AssociatedAccount.Scope.Blf);
            // An associated account that carries the Blf scope takes precedence; otherwise an
            // account is looked up from the item's URI.
            account =
                hasBlfAccount
                ? associatedAccount.account.getId()
                : BlfHelpers.findAccount(quickDialItem.getUri());

            if (!TextUtils.isEmpty(account)) {
                holder.getItemView().subscribe(account, quickDialItem.getUri());
            }
        }

        // Unsubscribing here clears any busy-lamp state left on a recycled cell by the item it
        // showed before.
        if(TextUtils.isEmpty(account)){
            holder.getItemView().unsubscribe();
        }
    }

    /**
     * The default avatar is drawn synchronously first, so a reused cell never shows the previous
     * item's photo while the real one loads. The load is started only for items that have a photo
     * file id.
     */
    public void setPhoto(QuickDialItem quickDialItem, QuickDialViewHolder holder){
        final AvatarDrawable drawable = DrawableUtil.getDefaultAvatarForQuickDial(quickDialItem);
        int size = QuickDialUtil.getIconSize();
        final Bitmap bitmap = AvatarDrawable.drawableToBitmap(drawable,size,size);
        holder.setPhoto(bitmap);

        final File qdFile = QuickDialUtil.getPhotoFile(quickDialItem);
        if (qdFile != null) {
            loadQDPhoto(quickDialItem, holder);
        }
    }

    ImageLoader mImageLoader;

    private void loadQDPhoto(QuickDialItem quickDialItem, QuickDialViewHolder holder) {
        mImageLoader.loadQuickDialAvatar(
            quickDialItem,
            false,
            bitmap -> {
                // A cell rebound to another item meanwhile keeps that item's avatar.
                if (quickDialItem.getId().equals(holder.mQdItemId))
                    holder.setPhoto(bitmap);
            });
    }


    /**
     * The count always comes from the shared storage, which is consistent with getItem.
     */
    @Override
    public int getItemCount() {
        return QuickDialUtil.getStorage().getItemCount();
    }


    public QuickDialItem getItem(int position)
    {
        return QuickDialUtil.getStorage().getItem(position);
    }

    /**
     * No selection is tracked here, so every call returns a new empty list.
     */
    @Override
    public Collection<Integer> getSelectedEvents() {
        return new ArrayList<>();
    }

    public boolean isEditMode() {
        return mEditMode;
    }

    public void setMode(int mode) {
        this.mMode = mode;
    }

    /**
     * Looks the item up again by the holder's current position at tap time and returns if it is
     * gone or closed. The call goes through an associated account with the Calls scope if there is
     * one, otherwise through the default registration account.
     */
    private void performAction(final QuickDialViewHolder h, DialActionSet dialActionSet){
        final int adapterPosition = h.getAdapterPosition();
        final QuickDialItem item = QuickDialUtil.getStorage().getItem(adapterPosition);
        if (item == null || item.isClosed())
            return;
        final QuickDialContract.Setup setup = QuickDialContract.Setup.getFrom(item);
        final QuickDialContract.AssociatedAccount associatedAccount = setup.associatedAccount;
        final boolean hasCallAccount = associatedAccount != null
            && associatedAccount.hasScope(QuickDialContract.AssociatedAccount.Scope.Calls);
        final String account =
            hasCallAccount
            ? associatedAccount.account.getId()
            : Instance.Registration.getDefaultAccountId();
        Utils.performCallAction(Utils.getStreamParty(item.getUri(), account),
            dialActionSet,
            "contact_detail", null, account);

    }

    /**
     * Null-guarded because the listener passed to the constructor may be null.
     */
    private void openEdit(int adapterPosition){
        if(mEditListener != null)
            mEditListener.openEdit(adapterPosition);
    }

    private void deleteQd(String qdItemId){
        if (mEditListener != null)
            mEditListener.deleteQd(qdItemId);
    }

    /**
     * Only tells RecyclerView that a cell moved; storage itself is not reordered here, so the next
     * rebind shows whatever order storage holds.
     */
    public void onMove(int fromPosition, int toPosition){
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * A full rebind makes every visible cell run toggleEditMode again with the new flag.
     */
    @Override
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        notifyDataSetChanged();
    }

    @Override
    public void onStorageChanged() {
        notifyDataSetChanged();
    }

    /**
     * Stops the recycled cell from reacting to dialog events for the item it showed last.
     */
    @Override
    public void onViewRecycled(@NonNull QuickDialViewHolder holder) {
        holder.getItemView().unsubscribe();
    }
}
