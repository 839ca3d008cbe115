package unnamed;

/**
 * One page of a profile editor. The editor saves and loads every page through the profile, shows
 * one page at a time and marks it changed while it is shown; a page shows its errors from
 * validate() only while it is marked changed.
 */
public interface CertificateFormPage {
    void setChanged(boolean changed);

    boolean isChanged();

    void saveSettings();

    void loadSettings();

    boolean validate();
}
