package cz.dorvezo.actionbutton;

/**
 * The user's action buttons.
 */
public class ActionButtonStorage {
}
