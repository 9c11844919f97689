/*
 * A cell view that inflates one of two layouts and shows the busy-lamp state of one account and
 * URI pair, both as a status on the photo circle and as a colored text label. subscribe stores the
 * pair, registers the view with the SDK listener service if it is not already registered, and
 * paints the current state. Each later dialog event for the stored account reads the state again.
 * unsubscribe clears the pair, resets the circle, disposes the registration and hides the text.
 */
package cz.dorvezo.softphone.quickdial;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Log;
import cz.dorvezo.commons.Disposable;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.data.BusyLampField;
import cz.dorvezo.libsoftphone.support.Listeners;
import cz.dorvezo.provisioning.SDKListenersService;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.widget.ContactCircleView;
import cz.dorvezo.startup.Embryo;
import cz.dorvezo.theme.Theme;

public class QuickDialItemView extends LinearLayout implements Listeners.OnDialogEvent {

    private static final Log LOG = new Log(QuickDialItemView.class);
    private TextView mBusyLampText;
    private ContactCircleView mCircleView;
    /**
     * Stays 0 for the XML constructors, which therefore get the quickdial_item layout.
     */
    private int mMode;
    private String mItemUri;
    private String mItemAccount;
    /**
     * Starts out already disposed, so the first subscribe performs the registration.
     */
    private Disposable mDisposable = Disposable.disposed();

    /**
     * mMode is assigned before init because init chooses the layout from it.
     */
    public QuickDialItemView(Context context, int mode) {
        super(context);
        mMode = mode;
        init(context);
    }

    public QuickDialItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public QuickDialItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context){
        setOrientation(LinearLayout.HORIZONTAL);

        View container = null ;
        // A value of 0 selects the circle layout; any other value selects the horizontal one.
        if (mMode==0)
            container =  LayoutInflater.from(context).inflate(R.layout.quickdial_item, null);

        else
            container =  LayoutInflater.from(context).inflate(R.layout.quickdial_item_horizontal, null);


        LinearLayout.LayoutParams params = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.MATCH_PARENT);
        // The layout is inflated without a root and then added with MATCH_PARENT parameters, so it
        // fills this cell.
        addView(container, params);

            // These lookups run after addView, so they find views inside the inflated layout.
            mBusyLampText = findViewById(R.id.blf_status);
        mCircleView = findViewById(R.id.photo);
    }

    /**
     * The circle always receives the state. The label is hidden for unknown, pending or not-found
     * states. Error is always shown, even when status text is turned off in settings, while the
     * remaining states appear only when that setting is on.
     */
    private void updateBusyLamp(BusyLampField status) {
        mCircleView.setStatus(status.state);

        if(status.state == BusyLampField.State.Unknown
            || status.state == BusyLampField.State.WaitingForFirstStatusUpdate
            || status.state == BusyLampField.State.NotFound
        ){
            mBusyLampText.setVisibility(View.INVISIBLE);
            return;
        }
        mBusyLampText.setVisibility(View.VISIBLE);
        if(status.state == BusyLampField.State.Error) {
            mBusyLampText.setText(R.string.dorvezo_blf_state_error);
            mBusyLampText.setTextColor(Theme.getColorInt("@busy_lamp_error"));
            return;
        }

        if(!SoftphoneGuiContext.instance().showBlfStatusText.get()) {
            mBusyLampText.setVisibility(View.INVISIBLE);
            return;
        }

        final String text;
        final int color;
        switch (status.state) {
            case Ringing:
                text = AndroidUtil.getResources().getString(R.string.dorvezo_blf_state_ringing);
                color = Theme.getColorInt("@busy_lamp_ringing");
                break;
            case Established:
                text = AndroidUtil.getResources().getString(R.string.dorvezo_blf_state_on_call);
                color =  Theme.getColorInt("@busy_lamp_busy");
                break;
            case DoNotDisturb:
                text = AndroidUtil.getResources().getString(R.string.dorvezo_blf_state_dnd);
                color = Theme.getColorInt("@busy_lamp_dnd");
                break;
            // Every state not listed above, including idle, is shown with the idle text and the
            // available color.
            default:
                text = AndroidUtil.getResources().getString(R.string.dorvezo_blf_state_idle);
                color = Theme.getColorInt("@busy_lamp_available");
        }
        mBusyLampText.setText(text);
        mBusyLampText.setTextColor(color);
    }

    @Override
    public void onDialogEvent(String accountId) {
        // Events for other accounts are ignored; after unsubscribe, mItemAccount is null, so no
        // event can match.
        if(accountId == null || !accountId.equals(mItemAccount))
            return;
        updateBusyLamp(Instance.Registration.getBlf(mItemAccount, mItemUri));
    }

    public void subscribe(String account, String uri) {
        mItemUri = uri;
        mItemAccount = account;
        // Registering only when disposed lets a rebound cell switch to a new target without adding
        // a second listener.
        if(mDisposable.isDisposed()) {
            mDisposable = Embryo.getService(SDKListenersService.class).register(this);
        }
        updateBusyLamp(Instance.Registration.getBlf(account, uri));
    }

    public void unsubscribe(){
        mItemAccount = null;
        mItemUri = null;
        // The circle is reset to Unknown so it shows no leftover state while the cell waits for
        // its next item.
        mCircleView.setStatus(BusyLampField.State.Unknown);
        mDisposable.dispose();
        mBusyLampText.setVisibility(View.INVISIBLE);
    }
}
