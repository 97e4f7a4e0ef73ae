/*
 * Gives the shared app update screen the main activity's installation block reason.
 */
package ru.tornezo.tagconfig;

import ru.tornezo.updates.AppUpdateActivity;

public final class ConfiguratorUpdateActivity extends AppUpdateActivity {
    @Override
    protected String installationBlockReason() { return MainActivity.updateBlockReason(); }
}
