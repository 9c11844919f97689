package cz.dorvezo.theme;

import android.content.Context;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * A {@link MenuInflater} that resolves theme references in the inflated menu: titles written as
 * "@key" are replaced by the theme string of that key.
 */
public class MenuInflaterWrapper extends MenuInflater {
    private final MenuInflater mInflater;

    public MenuInflaterWrapper(Context context, MenuInflater inflater) {
        super(context);
        mInflater = inflater;
    }

    @Override
    public void inflate(int menuRes, Menu menu) {
        mInflater.inflate(menuRes, menu);
        resolve(menu);
    }

    private void resolve(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            CharSequence title = item.getTitle();
            if (title != null && title.length() > 1 && title.charAt(0) == '@') {
                String themed = Theme.getString(title.toString());
                if (themed != null) {
                    item.setTitle(themed);
                }
            }
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                resolve(subMenu);
            }
        }
    }
}
