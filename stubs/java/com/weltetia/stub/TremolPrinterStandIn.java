/*
 * Stand-in for a Tremol fiscal printer on Bluetooth, speaking the frames the app's Tremol code
 * builds and reads:
 *   request  02 LEN NBL CMD DATA CS1 CS2 0A   (LEN = 0x20 + 2 + length of CMD+DATA)
 *   answer   06 NBL E1 E2 CS1 CS2 0A          (E1 E2 = "00", or the command and printer status
 *                                             codes that DeviceErrorTremolFP07 decodes)
 *            02 LEN NBL CMD DATA CS1 CS2 0A   (commands that return data)
 * and the one-byte controls: 09 answers its status byte ('@' ready, bit 1 no paper), 05 and 04 are
 * echoed. It keeps the state of a receipt (open, sales, payments), numbers the fiscal receipts it
 * closes, keeps them with their URN (the text after '$' in the open command) for its electronic
 * journal (KLEN), and lists the reports it printed. Amounts in the receipt information are in
 * hundredths, as its decimal point format '2' says.
 *
 * What the stand-in reads from the commands the server sends: a sale (CMD '1') ends with its
 * amount, "price" or "price*quantity"; a payment (CMD '5') ends with its amount or '"' (the rest).
 */
package com.weltetia.stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * answer keeps incoming bytes in pending, so a frame split across writes waits for its remaining
 * bytes. It runs each complete frame whose checksum matches the one frame() computes over the
 * body. execute dispatches on the command's first character against the receipt state (fiscalOpen,
 * nonFiscalOpen, sales, subtotal, paid) and answers with ack for an error code or reply for data.
 * A fiscal receipt must be opened with '0' before sales ('1'), corrections ('3') and payments
 * ('5') are accepted. '8' closes it only once paid reaches subtotal, '6' counts it as paid in
 * full, and closeFiscal numbers it and stores it in receipts for the journal query '|N'. Amounts
 * are rounded to hundredths after each step, so 0.1 plus 0.2 is kept as 0.3. State changes happen
 * under the instance's lock, while the public lists are synchronized lists that tests may read.
 */
public class TremolPrinterStandIn extends PrinterStandIn {
    /** One closed fiscal receipt. */
    public static class Receipt {
        public final int number;
        public final String urn;
        public final List<String> commands;
        public final double total;

        Receipt(int number, String urn, List<String> commands, double total) {
            this.number = number;
            this.urn = urn;
            this.commands = commands;
            this.total = total;
        }
    }

    public final String deviceUid;
    public final String fiscalMemoryUid;
    /** Number of the last fiscal receipt closed (the journal's last document). */
    public volatile int lastReceiptNumber;
    public volatile boolean noPaper = false;

    /** Every command (CMD + DATA, without the frame), in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    /** Reports printed: "Z", "X", "detailed ddMMyy;ddMMyy", "summary ddMMyy;ddMMyy", "duplicate", "diagnostic". */
    public final List<String> reports = Collections.synchronizedList(new ArrayList<>());
    public final List<Receipt> receipts = Collections.synchronizedList(new ArrayList<>());

    private boolean fiscalOpen = false;
    private boolean nonFiscalOpen = false;
    private String urn = "";
    private final List<String> receiptCommands = new ArrayList<>();
    private int sales = 0;
    private double subtotal = 0;
    private double paid = 0;
    private final String[] operatorNames = new String[21];
    private final String[] operatorPasswords = new String[21];
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public TremolPrinterStandIn(String deviceUid, String fiscalMemoryUid, int lastReceiptNumber) {
        this.deviceUid = deviceUid;
        this.fiscalMemoryUid = fiscalMemoryUid;
        this.lastReceiptNumber = lastReceiptNumber;
        for (int i = 1; i <= 20; i++) {
            operatorNames[i] = String.format("%-20s", "Оператор " + i);
            operatorPasswords[i] = String.format(Locale.US, "%04d", i);
        }
    }

    /** Opens a fiscal receipt on the device, as a cashier would leave one. */
    public synchronized void openReceipt(String urn, double amount) {
        fiscalOpen = true;
        this.urn = urn;
        receiptCommands.clear();
        sales = 1;
        subtotal = amount;
        paid = 0;
    }

    public synchronized boolean isFiscalReceiptOpen() {
        return fiscalOpen;
    }

    public synchronized boolean isNonFiscalReceiptOpen() {
        return nonFiscalOpen;
    }

    @Override
    protected synchronized void answer(byte[] bytes, OutputStream out) throws IOException {
        pending.write(bytes);
        byte[] buf = pending.toByteArray();
        int pos = 0;
        while (pos < buf.length) {
            int b = buf[pos] & 0xFF;
            if (b == 0x09) {
                out.write(noPaper ? 0x42 : 0x40);
                pos++;
            } else if (b == 0x05 || b == 0x04) {
                out.write(b);
                pos++;
            } else if (b == 0x02) {
                if (pos + 1 >= buf.length) break;
                int length = (buf[pos + 1] & 0xFF) - 0x20 + 4;
                if (length < 6) {
                    pos++;
                    continue;
                }
                if (pos + length > buf.length) break;
                int nbl = buf[pos + 2] & 0xFF;
                String command = new String(buf, pos + 3, length - 6, CP1251);
                byte[] body = new byte[length - 4];
                System.arraycopy(buf, pos + 1, body, 0, body.length);
                byte[] sent = frame((byte) 0x02, body);
                boolean sound = sent[length - 3] == buf[pos + length - 3] && sent[length - 2] == buf[pos + length - 2];
                pos += length;
                if (!sound) {
                    // A bad checksum is refused with NAK and the command is not run, as the device does.
                    out.write(0x15);
                    continue;
                }
                commands.add(command);
                out.write(execute(nbl, command));
            } else {
                // Not a frame: raw bytes have nothing to answer.
                pos++;
            }
        }
        pending.reset();
        pending.write(buf, pos, buf.length - pos);
    }

    private byte[] execute(int nbl, String command) {
        char cmd = command.isEmpty() ? 0 : command.charAt(0);
        String data = command.length() > 1 ? command.substring(1) : "";
        switch (cmd) {
            case ' ':
                return reply(nbl, cmd, status());
            case '`':
                return reply(nbl, cmd, deviceUid + ";" + fiscalMemoryUid);
            case 'q':
                return reply(nbl, cmd, String.format(Locale.US, "%06d", lastReceiptNumber));
            case 'r':
                return reply(nbl, cmd, receiptInformation());
            case 'c':
                return reply(nbl, cmd, "2");
            case 'j': {
                int n = number(data);
                if (n < 1 || n > 20) return ack(nbl, "40");
                return reply(nbl, cmd, n + ";" + operatorNames[n] + ";" + operatorPasswords[n] + ";");
            }
            case 'J': {
                String[] f = data.split(";", -1);
                int n = f.length == 3 ? number(f[0]) : 0;
                if (n < 1 || n > 20) return ack(nbl, "40");
                operatorNames[n] = String.format("%-20s", f[1]);
                operatorPasswords[n] = f[2];
                return ack(nbl, "00");
            }
            case '0':
            case '.':
                if (fiscalOpen) return ack(nbl, "24");
                if (nonFiscalOpen) return ack(nbl, "26");
                if (cmd == '0') {
                    fiscalOpen = true;
                    int dollar = data.indexOf('$');
                    urn = dollar >= 0 ? data.substring(dollar + 1) : "";
                } else {
                    nonFiscalOpen = true;
                }
                receiptCommands.clear();
                receiptCommands.add(command);
                sales = 0;
                subtotal = 0;
                paid = 0;
                return ack(nbl, "00");
            case '1': {
                if (!fiscalOpen) return ack(nbl, "20");
                String amount = lastField(data);
                double value;
                try {
                    int star = amount.indexOf('*');
                    value = star < 0 ? Double.parseDouble(amount)
                            : Double.parseDouble(amount.substring(0, star)) * Double.parseDouble(amount.substring(star + 1));
                } catch (NumberFormatException e) {
                    return ack(nbl, "40");
                }
                receiptCommands.add(command);
                sales++;
                subtotal = round(subtotal + value);
                return ack(nbl, "00");
            }
            case '3':
                if (!fiscalOpen) return ack(nbl, "20");
                if (data.startsWith("0")) return reply(nbl, cmd, String.format(Locale.US, "%.2f", subtotal));
                // A correction: "1;1:<amount>" changes the subtotal by the amount.
                receiptCommands.add(command);
                try {
                    subtotal = round(subtotal + Double.parseDouble(data.substring(data.lastIndexOf(':') + 1)));
                } catch (NumberFormatException e) {
                    return ack(nbl, "40");
                }
                return ack(nbl, "00");
            case '5': {
                if (!fiscalOpen) return ack(nbl, "20");
                String amount = lastField(data);
                try {
                    paid = round(amount.equals("\"") ? subtotal : paid + Double.parseDouble(amount));
                } catch (NumberFormatException e) {
                    return ack(nbl, "40");
                }
                receiptCommands.add(command);
                return ack(nbl, "00");
            }
            case '6':
                if (!fiscalOpen) return ack(nbl, "20");
                paid = subtotal;
                return closeFiscal(nbl, command);
            case '8':
                if (!fiscalOpen) return ack(nbl, "20");
                if (paid < subtotal) return ack(nbl, "25");
                return closeFiscal(nbl, command);
            case '9':
                if (!fiscalOpen) return ack(nbl, "20");
                fiscalOpen = false;
                receiptCommands.clear();
                return ack(nbl, "00");
            case '/':
                if (!nonFiscalOpen) return ack(nbl, "20");
                nonFiscalOpen = false;
                receiptCommands.clear();
                return ack(nbl, "00");
            case '7':
                receiptCommands.add(command);
                return ack(nbl, "00");
            case ':':
                if (lastReceiptNumber == 0) return ack(nbl, "20");
                reports.add("duplicate");
                return ack(nbl, "00");
            case '"':
                reports.add("diagnostic");
                return ack(nbl, "00");
            case '|':
                if (data.startsWith("N")) return reply(nbl, cmd, journal(data.substring(1)));
                if (!data.equals("Z") && !data.equals("X")) return ack(nbl, "40");
                if (fiscalOpen || nonFiscalOpen) return ack(nbl, fiscalOpen ? "24" : "26");
                reports.add(data);
                return ack(nbl, "00");
            case 'z':
            case '{':
                if (!data.matches("\\d{6};\\d{6}")) return ack(nbl, "40");
                reports.add((cmd == 'z' ? "detailed " : "summary ") + data);
                return ack(nbl, "00");
            default:
                return ack(nbl, "00");
        }
    }

    private byte[] closeFiscal(int nbl, String command) {
        receiptCommands.add(command);
        lastReceiptNumber++;
        receipts.add(new Receipt(lastReceiptNumber, urn, new ArrayList<>(receiptCommands), subtotal));
        fiscalOpen = false;
        receiptCommands.clear();
        return ack(nbl, "00");
    }

    /** 7 status bytes: byte 1 bit 0 no paper; byte 2 bit 0 non-fiscal and bit 1 fiscal receipt open. */
    private String status() {
        char[] s = new char[7];
        s[1] = (char) (noPaper ? 1 : 0);
        s[2] = (char) ((nonFiscalOpen ? 1 : 0) | (fiscalOpen ? 2 : 0));
        return new String(s);
    }

    /**
     * Receipt information: open flag; sales count; subtotal, VAT and paid amount (11 digits each,
     * hundredths); four single fields (the fourth the receipt type, 1 non-fiscal); "0" when the
     * receipt can still be voided (nothing paid); eight more totals; the last document number.
     */
    private String receiptInformation() {
        boolean open = fiscalOpen || nonFiscalOpen;
        StringBuilder sb = new StringBuilder();
        sb.append(open ? "1" : "0").append(';')
                .append(String.format(Locale.US, "%03d", sales)).append(';')
                .append(String.format(Locale.US, "%011d", Math.round(subtotal * 100))).append(';')
                .append(String.format(Locale.US, "%011d", 0)).append(';')
                .append(String.format(Locale.US, "%011d", Math.round(paid * 100))).append(';')
                .append("0;0;0;").append(nonFiscalOpen ? "1" : "0").append(";0;")
                .append(paid > 0 ? "1" : "0").append(';');
        for (int i = 0; i < 8; i++) sb.append(String.format(Locale.US, "%011d", 0)).append(';');
        sb.append(String.format(Locale.US, "%06d", lastReceiptNumber)).append(";0");
        return sb.toString();
    }

    /** The journal's text for the fiscal receipts numbered first..last ("000001;000003"). */
    private String journal(String range) {
        String[] f = range.split(";");
        int first = f.length == 2 ? number(f[0]) : 0;
        int last = f.length == 2 ? number(f[1]) : -1;
        StringBuilder sb = new StringBuilder();
        synchronized (receipts) {
            for (Receipt r : receipts) {
                if (r.number >= first && r.number <= last) {
                    sb.append(String.format(Locale.US, "КАСОВ БОН %06d;УНП %s;СУМА %.2f;", r.number, r.urn, r.total));
                }
            }
        }
        if (sb.length() == 0) sb.append(String.format(Locale.US, "Няма документи в КЛЕН с номера от %06d до %06d", first, last));
        return sb.toString();
    }

    private static byte[] ack(int nbl, String errors) {
        byte[] body = {(byte) nbl, (byte) errors.charAt(0), (byte) errors.charAt(1)};
        return frame((byte) 0x06, body);
    }

    private static byte[] reply(int nbl, char cmd, String data) {
        byte[] text = data.getBytes(CP1251);
        byte[] body = new byte[3 + text.length];
        body[0] = (byte) (0x20 + 3 + text.length);
        body[1] = (byte) nbl;
        body[2] = (byte) cmd;
        System.arraycopy(text, 0, body, 3, text.length);
        return frame((byte) 0x02, body);
    }

    /** start byte, body, checksum (XOR of the body, high then low nibble + 0x30), 0A. */
    private static byte[] frame(byte start, byte[] body) {
        byte cs = 0;
        for (byte b : body) cs ^= b;
        byte[] out = new byte[body.length + 4];
        out[0] = start;
        System.arraycopy(body, 0, out, 1, body.length);
        out[out.length - 3] = (byte) (((cs >> 4) & 0x0F) + 0x30);
        out[out.length - 2] = (byte) ((cs & 0x0F) + 0x30);
        out[out.length - 1] = 0x0A;
        return out;
    }

    private static String lastField(String data) {
        return data.substring(data.lastIndexOf(';') + 1);
    }

    private static int number(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100d;
    }
}
