package host;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Paths;

import stubs.CardTable;
import stubs.MT531StandIn;
import stubs.ReaderStandIn;
import stubs.X8StandIn;

/**
 * Runs every plugin action against a reader stand-in and prints each result and the commands the
 * reader received:
 * mvn -q test -Dtest=CardReaderPluginExample [-Dreader=X8|MT531] [-Dtable=FILE] [-Dauth=DATA] [-Dwrite=DATA]
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderPluginExample {

    @Test
    public void run() throws Exception {
        String type = System.getProperty("reader", "X8");
        CardTable table = new CardTable(Paths.get(System.getProperty("table", "stubs/lk-card.txt")));
        String auth = System.getProperty("auth", "0+0+0+A1B2C3D4E5F60718+1111111111111111+2222222222222222+3333333333333333");
        String write = System.getProperty("write",
                "0+0+000033010012345600/02/00000000000012345678/100/4/10/5/20/1/0+11223344+55667788");

        CordovaHost host = new CordovaHost();
        ReaderStandIn reader = type.equals("MT531")
                ? new MT531StandIn(host.activity, "MT531-0001", "00:11:22:33:44:01", table)
                : new X8StandIn(host.activity, "X8-0001", "00:11:22:33:44:02", table, 90, true);
        host.check(reader);
        host.execute("ACTION_READ_CARD_GET_JSON");
        host.execute("ACTION_CARD_AUTHENTICATE", "lk", auth);
        host.execute("ACTION_CARD_WRITE_DATA", "lk", write);
        host.execute("ACTION_DEVICES_CARD_SLOT_STATE");

        // the user turns Bluetooth off; the app asks to turn it on again
        shadowOf(host.adapter).setEnabled(false);
        host.execute("ACTION_ENABLE_BLUETOOTH");
        System.out.println("started: " + shadowOf(host.activity).getNextStartedActivityForResult().intent.getAction());
        System.out.println(type + " received:");
        reader.received.forEach(System.out::println);
    }
}
