package app.ui;

/**
 * The window insets that an InsetsListener receives and passes on.
 */
public final class InsetsCompat {
}
