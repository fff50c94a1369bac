/*
 * Builds the CSV text of the ledger export: one header line, then one line per entry that is not
 * deleted, in the order given. Fields holding a comma, a quote or a line break are wrapped in
 * quotes with inner quotes doubled. Lines end with CRLF; the caller adds the UTF-8 BOM.
 */
package com.valronix.ledger.util;

import com.valronix.ledger.data.Transaction;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** 账单导出为 CSV 文本。 */
public final class CsvExporter {

    private static final String HEADER = "日期,类型,分类,金额,账户,备注,来源";
    private static final String EOL = "\r\n";

    private CsvExporter() {}

    public static String build(List<Transaction> list) {
        StringBuilder sb = new StringBuilder(HEADER).append(EOL);
        if (list == null) return sb.toString();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
        for (Transaction t : list) {
            if (t == null || t.deleted) continue;
            sb.append(df.format(new Date(t.happenedAt))).append(',')
                    .append(t.type == Transaction.TYPE_INCOME ? "收入" : "支出").append(',')
                    .append(field(t.category)).append(',')
                    .append(Money.format(t.amount)).append(',')
                    .append(field(t.account)).append(',')
                    .append(field(t.note)).append(',')
                    .append(field(SourceLabels.label(t.source)))
                    .append(EOL);
        }
        return sb.toString();
    }

    /** Null becomes ""; text with a comma, quote or line break is quoted, quotes doubled. */
    private static String field(String s) {
        if (s == null) return "";
        if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
            return s;
        }
        return '"' + s.replace("\"", "\"\"") + '"';
    }
}
