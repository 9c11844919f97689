package cz.dorvezo.softphone.contact;

import android.content.Context;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.app.Activity;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.theme.Theme;

import java.util.ArrayList;

/**
 * Class used to show a list of all numbers for a given contact
 */
public class PhoneNumberAdapter extends BaseAdapter {

    //region instance fields

    /**
     * Inflater that creates individual view rows
     */
    private final LayoutInflater mInflater;

    /**
     * Contact whose phone entries are listed by this adapter
     */
    private final Contact mContactData;
    private ArrayList<ContactEntry> mPhoneEntries;
    private String mCurrentNumber;

    //endregion

    //region constructors
    public PhoneNumberAdapter(Context context, Contact contact) {
        this(context, contact, true, true);
    }

    public PhoneNumberAdapter(Activity context, Contact contact) {
        this(context, contact, true, true);
    }

    public PhoneNumberAdapter(Activity context, Contact contact, String currentNumber) {
        this(context, contact);
        // Assigned after the list is built. It only affects binding, so it just has to be set
        // before the first getView.
        mCurrentNumber = currentNumber;
    }

    /**
     * Constructor.  initially builds all the number list data structure used for this adapter
     *
     * @param context
     * @param contactData (with all of it's number entries.)
     */
    public PhoneNumberAdapter(Context context, Contact contactData, boolean showImFeature, boolean selectFirst) {
        super();

        mInflater = LayoutInflater.from(context);

        mContactData = contactData;
        setContactData(showImFeature, selectFirst);
    }
    //endregion

    //region public methods

    //ListAdapter
    @Override
    public int getCount() {
        // Never null after construction, because the constructor always builds the list. It is
        // empty when the contact has no listed phones.
        return mPhoneEntries.size();
    }

    @Override
    public Object getItem(int i) {
        return mPhoneEntries.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final ContactEntry entry = mPhoneEntries.get(position);

        // If the view is null we create a new instance of R.layout.phone_number_adapter_row layout
        // and if not we re-use the one that is loaded from the view cache
        if (view == null)
            view = newView(viewGroup, entry);

        bindView(view, entry);

        // Show the bottom divider on every row except the last one.
        PhoneNumberViewHolder vh = getViewHolder(view);
        // Runs on every bind because a recycled view may previously have been the last row, or may
        // now become it.
        vh.mBottomDivider.setVisibility(getCount() - 1 == position ? View.GONE : View.VISIBLE);

        return view;
    }

    //endregion

    //region private methods

    /**
     * Method looks into the mContactData object and populates the list of contact data for each
     * number found
     */
    private void setContactData(boolean showImFeature, boolean selectFirst) {
        mPhoneEntries = new ArrayList<ContactEntry>();
        for(Contact.Entry e : mContactData.getPhones()) {
            Json.Dict found = Instance.Contacts.Smart.find(e.cUri);
            boolean hasSmart = found != null;
            // Phones with a Smart match are dropped when showImFeature is false. Phones without a
            // match are always listed.
            if(!hasSmart || showImFeature) {
                // The type field is always 0 for entries built by this adapter.
                mPhoneEntries.add(new ContactEntry(e, 0 , selectFirst));
                // Only the first entry actually added gets the selectFirst flag. Clearing it here
                // means that at most one row is ever marked first, even when earlier phones were
                // skipped.
                selectFirst = false;
            }
        }
    }

    /**
     * Inflate a new row view for the list.
     *
     * @param parent - the parent window holding this adapter
     * @param ce     - the container object holding the data for this particular row of the list view
     * @return new view associated with this row of the list
     */
    private View newView(ViewGroup parent, ContactEntry ce) {
        // Every row uses the same layout, so the entry is not needed to inflate it.
        return mInflater.inflate(R.layout.phone_number_adapter_row, parent, false);
    }

    /**
     * calls back on the holder and performs the binding of that particular view with the data
     * retrieved.  Also sets visibility of the icons
     *
     * @param view - View object being
     * @param ce   - Object holding this row's data to be shown
     */
    private void bindView(View view, ContactEntry ce) {

        PhoneNumberViewHolder viewHolder = getViewHolder(view);
        Json.Dict found = Instance.Contacts.Smart.find(ce.cUri);

        // Both branches set visibility and text color because recycled rows keep the state of the
        // entry they showed before.
        if (found != null) {
            viewHolder.messagePhone.setImageDrawable(Theme.getDrawable("@contact_smart_icon"));
            viewHolder.messagePhone.setVisibility(View.VISIBLE);
            viewHolder.phoneNumber.setTextColor(Theme.getColorInt("@contact_smart"));
        } else {
            viewHolder.messagePhone.setVisibility(View.GONE);
            viewHolder.phoneNumber.setTextColor(Theme.getColorInt("@contact_text_color"));
        }

        viewHolder.phoneNumber.setText(ce.uri);
        viewHolder.phoneLabel.setText(ce.label);

        // A non-empty current number takes priority over the first flag. The checkmark then goes
        // on whichever row matches it, and the first flag is ignored.
        if (!TextUtils.isEmpty(mCurrentNumber)) {
            // PhoneNumberUtils.compare matches numbers loosely, so differently formatted forms of
            // the same number still get the checkmark.
            if (PhoneNumberUtils.compare(ce.uri, mCurrentNumber)) {
                viewHolder.callPhone.setImageDrawable(AndroidUtil.getDrawable(R.drawable.ic_done_black_18px));
                viewHolder.callPhone.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so numbers stay aligned
                // whether or not a row is checked.
                viewHolder.callPhone.setVisibility(View.INVISIBLE);
            }
        } else {
            viewHolder.callPhone.setVisibility(ce.first ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Attempt to get the view holder structure associated with the current row of the view but if
     * it is null then create a new one and associate it with the view
     *
     * @param view - android View object
     * @return PhoneNumberViewHolder structure object associated with the current view
     */
    private static PhoneNumberViewHolder getViewHolder(View view) {
        // The holder is cached in the view tag, so the findViewById lookups run once per inflated
        // row rather than on every bind.
        PhoneNumberViewHolder viewHolder = (PhoneNumberViewHolder) view.getTag();

        if (viewHolder == null) {
            viewHolder = new PhoneNumberViewHolder(view);
            view.setTag(viewHolder);
        }

        return viewHolder;
    }
    //endregion

    //region protected class objects

    /**
     * Phone entry with a type and a flag marking the first listed number
     */
    public static class ContactEntry extends Contact.Entry {
        public int type;
        public boolean first;

        public ContactEntry(Contact.Entry entry, int type, boolean isFirst) {
            super(entry);
            this.type = type;
            this.first = isFirst;
        }

    }
    //endregion

    //region View Holder pattern object
    public static class PhoneNumberViewHolder {
        public ImageView callPhone;
        public TextView phoneNumber;
        public TextView phoneLabel;
        public ImageView messagePhone;
        public FrameLayout callLayout;
        public View mBottomDivider;

        public PhoneNumberViewHolder(View view) {
            callPhone = view.findViewById(R.id.call_phone);
            phoneNumber = view.findViewById(R.id.txt_phone);
            phoneLabel = view.findViewById(R.id.txt_label);
            messagePhone = view.findViewById(R.id.message_phone);
            callLayout = view.findViewById(R.id.call_layout);
            mBottomDivider = view.findViewById(R.id.bottom_divider);

        }
    }
    //endregion

}
