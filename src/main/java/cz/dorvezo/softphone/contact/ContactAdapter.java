package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilter;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.imageloader.ImageLoader;
import cz.dorvezo.libsoftphone.contacts.ContactSource;
import cz.dorvezo.libsoftphone.data.DialActionSet;
import cz.dorvezo.softphone.util.Utils;

/**
 * List adapter of the contacts tab: one row per contact of the {@link ContactLoader}, with the
 * name, the first number and (when enabled) the photo. A tap on a row goes to the
 * {@link OnContactClicked} listener; the call button dials the first number.
 */
public class ContactAdapter extends BaseAdapter {

    /**
     * Told when a contact row is tapped.
     */
    public interface OnContactClicked {
        void onContactClicked(@NonNull Contact contact, @Nullable ContactSource source);
    }

    private final LayoutInflater mInflater;
    private final ImageLoader mImageLoader;
    private final ContactLoader mContactLoader;
    private OnContactClicked mOnContactClicked;
    private boolean mShowPhotos = true;
    private String mItemDialActions = "";

    public ContactAdapter(Context context, ContactsFragment fragment, ImageLoader imageLoader, ContactLoader contactLoader) {
        this(context, imageLoader, contactLoader);
    }

    public ContactAdapter(Context context, ImageLoader imageLoader, ContactLoader contactLoader) {
        mInflater = LayoutInflater.from(context);
        mImageLoader = imageLoader;
        mContactLoader = contactLoader;
    }

    public void setOnContactClicked(@Nullable OnContactClicked listener) {
        mOnContactClicked = listener;
    }

    /**
     * Whether rows show the contact photo.
     */
    public void setShowContactsPhotoList(Boolean show) {
        mShowPhotos = show == null || show;
        notifyDataSetChanged();
    }

    /**
     * Whether busy-lamp status is wanted for the listed numbers.
     */
    public void setBlfEnabled(Boolean enabled) {
        notifyDataSetChanged();
    }

    /**
     * The dial actions offered on contact rows; empty or "none" hides the call button.
     */
    public void setItemDialActions(String actions) {
        mItemDialActions = actions == null ? "" : actions;
        notifyDataSetChanged();
    }

    /**
     * The dial actions offered on rows of smart contacts.
     */
    public void setSmartItemDialActions(String actions) {
        notifyDataSetChanged();
    }

    /**
     * The number of contacts listed.
     */
    public int getContactsCount() {
        return mContactLoader.getCount();
    }

    /**
     * Reloads the contacts from their source.
     */
    public void reloadContacts() {
        mContactLoader.reloadContacts();
    }

    ContactLoader getContactLoader() {
        return mContactLoader;
    }

    @Override
    public int getCount() {
        return mContactLoader.getCount();
    }

    @Override
    public Contact getItem(int position) {
        return mContactLoader.getContact(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.contact_list_row, parent, false);
        final Contact contact = getItem(position);
        TextView name = view.findViewById(R.id.contact_row_name);
        TextView number = view.findViewById(R.id.contact_row_number);
        ImageView photo = view.findViewById(R.id.contact_row_photo);
        ImageView call = view.findViewById(R.id.contact_row_call);

        name.setText(contact.getDisplayName());
        final Contact.Entry first = contact.getFirstPhone();
        number.setText(first != null ? first.uri : "");
        number.setVisibility(first != null ? View.VISIBLE : View.GONE);

        photo.setImageDrawable(null);
        photo.setVisibility(mShowPhotos ? View.VISIBLE : View.GONE);
        if (mShowPhotos && mImageLoader != null && contact.getContactId() != null) {
            photo.setTag(contact.getContactId());
            final String id = contact.getContactId();
            mImageLoader.loadContactAvatar(id, false, (Bitmap bitmap) -> {
                if (id.equals(photo.getTag())) {
                    photo.setImageBitmap(bitmap);
                }
            });
        }

        final boolean dialable = first != null && !TextUtils.isEmpty(mItemDialActions) && !"none".equalsIgnoreCase(mItemDialActions);
        call.setVisibility(dialable ? View.VISIBLE : View.GONE);
        call.setOnClickListener(v -> Utils.performCallAction(first.uri, DialActionSet.dialActionSetForSingleTap(), "contact_list", null));

        view.setOnClickListener(v -> {
            if (mOnContactClicked != null) {
                ContactFilter filter = mContactLoader.getGuiFilter();
                mOnContactClicked.onContactClicked(contact, filter != null ? filter.getUnderlyingContactSource() : null);
            }
        });
        return view;
    }
}
