/*
 * Checks exact return values of static helpers for hand-picked inputs, with no Android runner, so
 * each assertion fixes one boundary of a rule. Rejected amounts give -1, month numbers past 12
 * roll into the next year, and parsers give null for text they should ignore. An exported row must
 * match character for character. The kind helper turns type codes into words so a combined
 * assertion reports both results at once.
 */
package com.valronix.ledger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.valronix.ledger.auto.ChatTransferParser;
import com.valronix.ledger.auto.PaymentParser;
import com.valronix.ledger.data.Transaction;
import com.valronix.ledger.util.CsvExporter;
import com.valronix.ledger.util.Dates;
import com.valronix.ledger.util.Money;

import org.junit.Test;

import java.util.Arrays;

/** Pure-Java rules: amounts, month bounds, notification and chat parsing, CSV export. */
public class RulesTest {

    @Test
    public void moneyParseAcceptsYuanTextAndRejectsTheRest() {
        // Amounts are cents: "12" is 1200 and "12.5" is 1250. Surrounding spaces and a ¥ sign are
        // accepted, so " ¥0.05 " is 5.
        assertEquals(1200, Money.parse("12"));
        assertEquals(1250, Money.parse("12.5"));
        assertEquals(5, Money.parse(" ¥0.05 "));
        // -1 marks rejection: trailing letters, an empty string, a third decimal place or a minus
        // sign.
        assertEquals(-1, Money.parse("12a"));
        assertEquals(-1, Money.parse(""));
        assertEquals(-1, Money.parse("1.234"));
        assertEquals(-1, Money.parse("-5"));
        // Whatever format produces for 1234505 cents must parse back to the same number.
        assertEquals(1234505, Money.parse(Money.format(1234505)));
    }

    @Test
    public void monthBoundsRollIntoNextYear() {
        // Month 13 of 2024 normalises to January 2025, and monthEnd of December is the same
        // instant as the next month's start.
        assertEquals(Dates.monthStart(2025, 1), Dates.monthStart(2024, 13));
        assertEquals(Dates.monthStart(2025, 1), Dates.monthEnd(2024, 12));
    }

    @Test
    public void paymentParserReadsPaymentAndIncomeAndRejectsMarketing() {
        // The fourth argument is given as null here and as "" below, so both must be accepted. The
        // source key comes from the package: com.tencent.mm gives wechat, the Alipay package gives
        // alipay.
        PaymentParser.Result pay = PaymentParser.parse("com.tencent.mm", "微信支付", "已支付¥25.80 瑞幸咖啡", null);
        assertNotNull(pay);
        assertEquals(2580, pay.amountCents);
        assertEquals(0, pay.type);
        assertEquals("wechat", pay.sourceKey);

        PaymentParser.Result in = PaymentParser.parse("com.eg.android.AlipayGphone", "支付宝",
                "你有一笔100.00元的收款已到账", "");
        assertNotNull(in);
        assertEquals(10000, in.amountCents);
        assertEquals(1, in.type);
        assertEquals("alipay", in.sourceKey);

        // A coupon notice containing 10元 must yield null, so an amount alone is not enough.
        assertNull(PaymentParser.parse("com.tencent.mm", "微信支付", "送你一张10元优惠券，点击领取", null));
    }

    /**
     * Collection notices ("收款") are money coming in. Fails today: neither text hits an income cue,
     * and the WeChat one hits the expense cue "支付", so both come out as expenses.
     */
    @Test
    public void collectionNoticesAreIncome() {
        PaymentParser.Result wx = PaymentParser.parse("com.tencent.mm", "微信收款助手", "微信支付收款100.00元", null);
        PaymentParser.Result ali = PaymentParser.parse("com.eg.android.AlipayGphone", "支付宝", "你已成功收款100.00元", null);
        assertNotNull(wx);
        assertNotNull(ali);
        // One string comparison makes a failure show both kinds in its message.
        assertEquals("wechat income, alipay income", "wechat " + kind(wx) + ", alipay " + kind(ali));
    }

    /** A merchant ends at a full-width comma, a card purchase may state its credit, an outgoing transfer is not income. */
    @Test
    public void merchantCreditPurchaseAndOutgoingTransfer() {
        PaymentParser.Result shop = PaymentParser.parse("com.eg.android.AlipayGphone", "支付宝", "支付成功，商户：星巴克，金额￥30.00", null);
        // The merchant is cut at the full-width comma after 星巴克, not at the end of the text.
        assertEquals("星巴克", shop.merchant);
        PaymentParser.Result card = PaymentParser.parse("com.cmbchina", "招商银行", "您尾号1234的信用卡消费128.00元，可用额度9872.00元", null);
        assertNotNull(card);
        // The card text has two amounts; the expected 12800 is the 128.00 purchase, not the
        // 9872.00 available credit.
        assertEquals(12800, card.amountCents);
        assertEquals(0, card.type);
        PaymentParser.Result sent = PaymentParser.parse("com.tencent.mm", "微信支付", "转账成功，预计到账时间2小时内，¥500.00", null);
        // The outgoing transfer text contains 到账 yet must count as an expense.
        assertEquals("expense", kind(sent));
    }

    private static String kind(PaymentParser.Result r) {
        // Any type other than 1 reads as expense.
        return r.type == 1 ? "income" : "expense";
    }

    @Test
    public void chatTransferParserReadsTransferAndIgnoresChat() {
        // The [转账] marker with 收到转账 gives income of 8800 cents.
        ChatTransferParser.Result r = ChatTransferParser.parse("[转账] 收到转账 ¥88.00");
        assertNotNull(r);
        assertEquals(8800, r.amountCents);
        assertEquals(1, r.type);
        // An amount in ordinary chat without the transfer marker gives null.
        assertNull(ChatTransferParser.parse("今晚一起吃饭吗，人均100元"));
        // A thousands separator is accepted: "1,000.00" is 100000 cents.
        assertEquals(100000, ChatTransferParser.parse("[转账] 收到转账 ¥1,000.00").amountCents);
    }

    @Test
    public void csvSkipsDeletedAndQuotesNote() {
        Transaction kept = new Transaction();
        kept.amount = 1250;
        kept.category = "餐饮";
        kept.note = "午饭,\"加蛋\"";
        Transaction gone = new Transaction();
        gone.amount = 999;
        // The deleted row must be left out, so the split yields two lines, with the kept row at
        // index 1 after one leading line.
        gone.deleted = true;
        String[] lines = CsvExporter.build(Arrays.asList(kept, gone)).split("\r\n");
        assertEquals(2, lines.length);
        // The first column is cut off at the first comma. The rest shows the type as 支出, 1250 as
        // 12.50, and unset account and source as 现金 and 手动记账. The note is wrapped in quotes
        // because it holds a comma, with its own quotes doubled.
        assertEquals(",支出,餐饮,12.50,现金,\"午饭,\"\"加蛋\"\"\",手动记账",
                lines[1].substring(lines[1].indexOf(',')));
    }
}
