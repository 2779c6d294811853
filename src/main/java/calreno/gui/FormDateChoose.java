/*
 * Dialog that asks for a start and an end date-time as text and parses both with one pattern on
 * OK. On success it closes and exposes both values as epoch milliseconds. If either text fails to
 * parse, both values go back to 0 and the dialog stays open. Cancel or closing the window leaves
 * the values at 0.
 */
package calreno.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Scelta di un intervallo di date (dal, al); 0 e 0 se annullato.
 */
public class FormDateChoose extends JDialog {

    /**
     * One formatter serves both fields. It is lenient by default, so out-of-range values roll over
     * instead of being rejected.
     */
    private final SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    /**
     * Both fields start from the current time in the dialog's format.
     */
    private final JTextField txtDal = new JTextField(formato.format(new Date()), 16);
    private final JTextField txtAl = new JTextField(formato.format(new Date()), 16);
    private long date_from = 0;
    private long date_to = 0;

    public FormDateChoose() {
        setTitle("Scegli le date");
        JPanel campi = new JPanel(new GridLayout(2, 2, 4, 4));
        campi.add(new JLabel("Dal (gg/mm/aaaa hh:mm)"));
        campi.add(txtDal);
        campi.add(new JLabel("Al (gg/mm/aaaa hh:mm)"));
        campi.add(txtAl);
        JButton ok = new JButton("OK");
        JButton annulla = new JButton("Annulla");
        ok.addActionListener(e -> conferma());
        annulla.addActionListener(e -> dispose());
        JPanel bottoni = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        bottoni.add(ok);
        bottoni.add(annulla);
        getContentPane().add(campi, BorderLayout.CENTER);
        getContentPane().add(bottoni, BorderLayout.SOUTH);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /**
     * If the second text fails after the first parsed, the first value is reset to 0 as well, so
     * the pair stays consistent. The code does not check that "from" comes before "to".
     */
    private void conferma() {
        try {
            date_from = formato.parse(txtDal.getText().trim()).getTime();
            date_to = formato.parse(txtAl.getText().trim()).getTime();
            dispose();
        } catch (ParseException ex) {
            date_from = 0;
            date_to = 0;
            JOptionPane.showMessageDialog(this, "Data non valida: " + ex.getMessage());
        }
    }

    /**
     * 0 means the dialog was cancelled or closed, or no valid pair was ever confirmed.
     */
    public long getDate_from() {
        return date_from;
    }

    public long getDate_to() {
        return date_to;
    }
}
