/*
 * When an InitialScreen is constructed, its static text keys and its fields get fixed defaults,
 * and then the configuration is read from the file named by the system property or, failing that,
 * from the asset; a missing asset leaves only the defaults. Each child of the root sets the public
 * field of the same name by reflection, except cloudLinksTree, phoneNumberConfirmer and
 * troubleshooting, which get their own handling. Static fields and fields of other types are
 * skipped. An unknown name or a number that cannot be parsed throws IllegalStateException naming
 * the entry. getWebPortalTypeFromString maps portal names without regard to case or surrounding
 * spaces.
 */
package cz.dorvezo.stubs.engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Xml;
import cz.dorvezo.cloudsoftphone.InitialDownloader;
import cz.dorvezo.cloudsoftphone.InitialScreen;
import cz.dorvezo.cloudsoftphone.registration.PhoneNumberConfirmer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * STAND-IN for the native initial-screen reader ({@link InitialScreen}): fills the fields from the
 * application's initial-screen configuration, the asset {@value #ASSET} (or the file named by the
 * system property {@value #FILE_PROPERTY}, for other configurations). Each child element of the root
 * sets the field of its name: text for strings, numbers, booleans ("true"/"1"); {@code <item>}
 * children for string arrays; {@code cloudLinksTree} is kept as a tree; {@code phoneNumberConfirmer}
 * present means phone registration; {@code troubleshooting} has {@code method}/{@code target}
 * attributes and {@code <item match=".." method=".." target=".."/>} children.
 */
@Implements(InitialScreen.class)
public class ShadowStartupInitialScreen {

    public static final String ASSET = "initial_screen.xml";
    public static final String FILE_PROPERTY = "cz.dorvezo.stubs.initialScreen";

    @RealObject
    private InitialScreen mReal;

    @Implementation
    protected void construct() {
        Xml config = readConfig();
        InitialScreen.phoneNumberTextKey = "phoneNumber";
        InitialScreen.passwordTextKey = "password";
        InitialScreen.cloudIdTextKey = "cloudId";
        InitialScreen.countryCodeTextKey = "countryCode";
        InitialScreen.verifyButtonTextKey = "verifyButton";
        InitialScreen.mainButtonTextKey = "mainButton";
        InitialScreen.qrButtonTextKey = "qrButton";
        InitialScreen.retryButtonTextKey = "retryButton";

        mReal.supportedCountries = new String[0];
        mReal.supportedCloudIds = new String[0];
        mReal.reviewAccountNumbers = new String[0];
        mReal.webPortalType = InitialDownloader.WEB_PORTAL_PRODUCTION;
        mReal.retrySeconds = 30;
        mReal.cloudLinksTree = new Xml("cloudLinksTree");
        mReal.troubleshooting = new InitialScreen.Troubleshooting(
                new InitialScreen.Troubleshooting.Action(InitialScreen.Troubleshooting.Action.ACTION_OFF, null),
                new InitialScreen.Troubleshooting.ActionMatchPair[0]);
        if (config == null) {
            return;
        }
        for (Xml child : config.getChildren()) {
            String name = child.getName();
            try {
                if (name.equals("cloudLinksTree")) {
                    mReal.cloudLinksTree = child.copy();
                } else if (name.equals("phoneNumberConfirmer")) {
                    mReal.phoneNumberConfirmer = new PhoneNumberConfirmer();
                } else if (name.equals("troubleshooting")) {
                    mReal.troubleshooting = troubleshooting(child);
                } else {
                    setField(name, child);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                throw new IllegalStateException("Bad initial-screen entry " + name, e);
            }
        }
    }

    private void setField(String name, Xml node) throws ReflectiveOperationException {
        Field field = InitialScreen.class.getField(name);
        if (Modifier.isStatic(field.getModifiers())) {
            return;
        }
        Class<?> type = field.getType();
        String text = node.getValue() == null ? "" : node.getValue().trim();
        if (type == String.class) {
            field.set(mReal, text);
        } else if (type == int.class) {
            field.setInt(mReal, text.isEmpty() ? 0 : Integer.parseInt(text));
        } else if (type == boolean.class) {
            field.setBoolean(mReal, text.equals("1") || text.equalsIgnoreCase("true"));
        } else if (type == String[].class) {
            List<String> items = new ArrayList<>();
            for (Xml item : node.getChildren("item")) {
                items.add(item.getValue() == null ? "" : item.getValue().trim());
            }
            field.set(mReal, items.toArray(new String[0]));
        }
    }

    private static InitialScreen.Troubleshooting troubleshooting(Xml node) {
        List<InitialScreen.Troubleshooting.ActionMatchPair> items = new ArrayList<>();
        for (Xml item : node.getChildren("item")) {
            items.add(new InitialScreen.Troubleshooting.ActionMatchPair(
                    new InitialScreen.Troubleshooting.Action(item.getAttribute("method"), item.getAttribute("target")),
                    item.getAttribute("match")));
        }
        String method = node.getAttribute("method");
        return new InitialScreen.Troubleshooting(
                new InitialScreen.Troubleshooting.Action(method == null ? InitialScreen.Troubleshooting.Action.ACTION_OFF : method,
                        node.getAttribute("target")),
                items.toArray(new InitialScreen.Troubleshooting.ActionMatchPair[0]));
    }

    private static Xml readConfig() {
        String file = System.getProperty(FILE_PROPERTY);
        if (file != null && !file.isEmpty()) {
            return Xml.parse(new File(file));
        }
        try (InputStream in = AndroidUtil.getApplicationContext().getAssets().open(ASSET)) {
            return Xml.parse(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Maps a portal name to its type: production 1, beta 2, alpha 3, anything else 0.
     */
    @Implementation
    protected static int getWebPortalTypeFromString(String name) {
        if (name == null) {
            return InitialDownloader.WEB_PORTAL_UNKNOWN;
        }
        switch (name.trim().toLowerCase(Locale.ROOT)) {
            case "production":
            case "prod":
                return InitialDownloader.WEB_PORTAL_PRODUCTION;
            case "beta":
                return InitialDownloader.WEB_PORTAL_BETA;
            case "alpha":
                return InitialDownloader.WEB_PORTAL_ALPHA;
            default:
                return InitialDownloader.WEB_PORTAL_UNKNOWN;
        }
    }
}
