package unnamed;

import main.NTG2MIDlet;

/**
 * Gets the addresses "host:port" of the two quote servers (server 1, 北京; server 2, 上海) from the
 * JAD attributes Server-1 and Server-2, and hands them to HttpFetcher: AppConfig.server1 and
 * server2, kept in the settings as _srv1 and _srv2 with _GetServerOK "true".
 */
public final class ServerFetcher
{
    public ServerFetcher()
    {
        NTG2MIDlet midlet = ScreenController.getMidlet();
        // getAppProperty returns null for an attribute that is absent from the JAD.
        String srv1 = midlet.getAppProperty("Server-1");
        String srv2 = midlet.getAppProperty("Server-2");
        // Without server 1 nothing is set, and HttpFetcher keeps waiting for an address.
        if (srv1 == null)
        {
            return;
        }
        AppConfig.server1 = srv1;
        Settings.putSetting("_srv1", srv1);
        // Server 2 is optional. Without it, AppConfig.server2 keeps its previous value.
        if (srv2 != null)
        {
            AppConfig.server2 = srv2;
            Settings.putSetting("_srv2", srv2);
        }
        // Set once server 1 is found, with or without server 2.
        Settings.putSetting("_GetServerOK", "true");
    }
}
