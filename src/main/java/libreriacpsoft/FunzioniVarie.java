package libreriacpsoft;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;

/**
 * Funzioni di uso comune.
 */
public class FunzioniVarie {

    /**
     * raddoppia apici e backslash per un valore da scrivere in un letterale SQL
     */
    public static String AggiungiApostrofo(String valore) {
        if (valore == null) {
            return "";
        }
        // Backslashes are doubled as well as quotes, so O'Neil\ becomes O''Neil\\. Null gives an
        // empty string.
        return valore.replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * centra la finestra figlia sulla finestra padre (o sullo schermo se il padre non c'e')
     */
    public static void CentraFinestra(Component figlia, Component padre) {
        Dimension dim = figlia.getSize();
        Point origine = new Point(0, 0);
        Dimension area = Toolkit.getDefaultToolkit().getScreenSize();
        // getLocationOnScreen throws on a component that is not showing, hence the check. A child
        // larger than the area gets a negative offset.
        if (padre != null && padre.isShowing()) {
            origine = padre.getLocationOnScreen();
            area = padre.getSize();
        }
        figlia.setLocation(origine.x + (area.width - dim.width) / 2, origine.y + (area.height - dim.height) / 2);
    }
}
