/*
 * Turns one payment or bank notification (package name, title, body and extra text) into a Result
 * holding direction, amount in cents, category, merchant, confidence and source, or null when the
 * text is not a usable transaction. parse drives a fixed pipeline: clean the text, detect the
 * source channel, reject marketing, extract the amount, decide direction, then score category,
 * merchant and confidence. Every helper is static and stateless and reads only the constant
 * patterns and word lists, so calls need no ordering or setup. A null return can come from empty
 * text, an unknown source, marketing wording or no positive amount.
 */
package com.valronix.ledger.auto;

import com.valronix.ledger.data.Transaction;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 多渠道支付 / 银行通知解析引擎（本地规则）
 * 覆盖：微信、支付宝、云闪付、各大银行 App、钱包类通知。
 *
 * 判定顺序：
 *   1) 包名/标题定位渠道与通知类型
 *   2) 文本清洗（全角数字、货币符/元）、营销过滤
 *   3) 金额提取：依次尝试金额标签、货币符、"元"、关键词、人民币/RMB/CNY
 *   4) 收支方向：退款 > 收入 > 支出；转账转入/转出直接决定方向
 *   5) 分类 + 商户 + 置信度
 */
public final class PaymentParser {

    /** 规则库版本 */
    public static final String RULE_VERSION = "2026.11.01";

    /**
     * Highest-priority amount rule: an explicit amount label, then up to six non-digit characters,
     * an optional yuan sign and at most 8 integer digits with up to 2 decimals, so "支付金额：¥38.50"
     * captures "38.50".
     */
    private static final Pattern AMOUNT_LABEL = Pattern.compile(
            "(?:实付|支付金额|付款金额|交易金额|消费金额|扣款金额|转账金额|到账金额|收款金额)"
                    + "[^0-9]{0,6}[¥￥]?\\s*([0-9]{1,8}(?:\\.[0-9]{1,2})?)");
    /**
     * Looser than AMOUNT_LABEL (single keywords, four-character gap), so findAmount tries it only
     * after the symbol and yuan rules fail.
     */
    private static final Pattern AMOUNT_AFTER_KEYWORD = Pattern.compile(
            "(?:实付|支付|付款|消费|支出|扣款|收款|入账|金额|合计|转账|转出|转入|收到)"
                    + "[^0-9]{0,4}[¥￥]?\\s*([0-9]{1,8}(?:\\.[0-9]{1,2})?)");
    private static final Pattern MONEY_SYMBOL = Pattern.compile("[¥￥]\\s*([0-9]{1,8}(?:\\.[0-9]{1,2})?)");
    /**
     * Captures the number before "元"; firstYuanAmount filters out matches preceded by balance or
     * discount wording.
     */
    private static final Pattern YUAN = Pattern.compile("([0-9]{1,8}(?:\\.[0-9]{1,2})?)\\s*元");
    private static final Pattern RMB = Pattern.compile("(?:人民币|RMB|CNY)\\s*([0-9]{1,8}(?:\\.[0-9]{1,2})?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CURRENCY = Pattern.compile("[¥￥]");
    /**
     * The reluctant {2,22}? stops the name at the first verb, so "在星巴克消费" yields "星巴克" and not a
     * longer run.
     */
    private static final Pattern MERCHANT_IN = Pattern.compile("(?:在|向)([^，,。；\\s]{2,22}?)(?:消费|支付|付款|购买|下单|转账|转出)");
    private static final Pattern MERCHANT_TRANSFER = Pattern.compile("转账给\\s*([^，,。；\\s]{1,20})");
    private static final Pattern MERCHANT_LABEL = Pattern.compile(
            "(?:商户|商家|收款方|收款商户)[：:]\\s*([^，,。；\\s]{2,22})");
    /**
     * Last-resort merchant: text inside 【】, which merchantOf rejects if it names a channel.
     */
    private static final Pattern MERCHANT_BRACKET = Pattern.compile("【([^】]{2,22})】");

    /**
     * Expense cues; the plain "付款" and "支付" make many texts hit both lists, which parse then
     * resolves.
     */
    private static final String[] EXPENSE_WORDS = {
            "支付成功", "付款成功", "已支付", "已付款", "消费", "支出", "扣款", "交易成功",
            "付款", "支付", "转出", "转账给", "已转账", "转账成功"
    };
    /**
     * Income cues, including refund words, so a refund notice always counts as income.
     */
    private static final String[] INCOME_WORDS = {
            "收款到账", "收款成功", "收款", "已到账", "到账", "入账", "收入", "工资", "薪资", "奖金",
            "报销", "转入", "红包", "利息", "收益", "退款", "退货", "收到转账", "转账到账", "已收到转账"
    };
    /**
     * Any of these makes looksLikeMarketing reject the text even if it also looks like a real
     * transaction.
     */
    private static final String[] HARD_MARKETING = {
            "验证码", "校验码", "动态码", "优惠券", "领券", "邀请", "提额",
            "账单已出", "还款提醒", "红包封面", "收款码", "扫一扫", "二维码", "广告", "积分兑换"
    };
    /**
     * These reject the text only when no SUCCESS_WORDS or amount label is present.
     */
    private static final String[] SOFT_MARKETING = {"满减", "立减", "优惠", "活动", "开通", "申请", "推荐", "额度"};
    /**
     * Evidence that a transaction really happened; it overrides SOFT_MARKETING but not
     * HARD_MARKETING.
     */
    private static final String[] SUCCESS_WORDS = {
            "支付成功", "付款成功", "已支付", "已付款", "消费", "支出", "扣款", "交易成功",
            "到账", "入账", "收款成功", "退款", "转账成功", "已转账", "转账给", "收到转账", "转账到账"
    };

    /** 转账相关：出账（转给他人） */
    private static final String[] TRANSFER_OUT_WORDS = {
            "转账给", "已转账", "转账成功", "转出", "转给", "汇款", "转账到"
    };

    /** 转账相关：入账（他人转给你） */
    private static final String[] TRANSFER_IN_WORDS = {
            "收到转账", "转账到账", "已收到转账", "收到一笔转账", "转入", "收款到账", "向你转账", "转账给你"
    };

    /**
     * Words checked in the 10 characters before a "元" amount, so "余额 300元" or "立减5元" is skipped in
     * favour of a later amount.
     */
    private static final String[] YUAN_EXCLUDE = {"余额", "可用", "额度", "优惠", "立减", "原价", "折扣", "奖励", "红包"};

    /**
     * Catches split phrasing such as "收到张三的转账" or "转账已到账" that the fixed TRANSFER_IN_WORDS miss.
     */
    private static final Pattern TRANSFER_IN_PATTERN = Pattern.compile(
            "收到.{0,12}转账|转账.{0,6}已到账");

    private PaymentParser() {
    }

    /**
     * Returns null when nothing is usable; otherwise type 1 means income and 0 expense. Title and
     * body are cleaned separately, then joined with spaces so keywords cannot merge across fields.
     */
    public static Result parse(String pkg, String title, String body, String extra) {
        String t = clean(title);
        String c = clean(body) + " " + clean(extra);
        String full = (t + " " + c).trim();
        if (full.isEmpty()) {
            return null;
        }
        // Caps the scanned text at 900 characters; amounts or keywords past that point are
        // ignored, and rawText keeps the truncated form.
        if (full.length() > 900) {
            full = full.substring(0, 900);
        }

        String source = detectSource(pkg, t, full);
        if (source == null) {
            return null;
        }

        // Only affects ASCII such as "RMB", "ktv" or "apple"; Chinese keywords match unchanged.
        String lower = full.toLowerCase();
        if (looksLikeMarketing(lower)) {
            return null;
        }

        long cents = findAmount(full);
        if (cents <= 0) {
            return null;
        }

        // Transfer direction beats keyword counts: an inbound transfer forces income, otherwise an
        // outbound transfer forces expense, and inbound wins when both appear.
        boolean refundHit = lower.contains("退款") || lower.contains("退货");
        boolean transferIn = containsAny(lower, TRANSFER_IN_WORDS) || TRANSFER_IN_PATTERN.matcher(lower).find();
        boolean transferOut = containsAny(lower, TRANSFER_OUT_WORDS);

        boolean incomeHit = refundHit || transferIn || containsAny(lower, INCOME_WORDS);
        boolean expenseHit = transferOut || containsAny(lower, EXPENSE_WORDS);

        if (transferIn) {
            incomeHit = true;
            expenseHit = false;
        } else if (transferOut) {
            expenseHit = true;
            incomeHit = false;
        }

        // Ambiguity step for texts that still hit both lists without a refund: a clear arrival
        // phrase keeps income, otherwise a clear payment phrase keeps expense; if neither appears,
        // both flags stay set and income wins below.
        if (incomeHit && expenseHit && !refundHit) {
            boolean incomeClear = lower.contains("收款到账") || lower.contains("收款成功")
                    || lower.contains("已到账") || lower.contains("入账");
            boolean expenseClear = lower.contains("支付成功") || lower.contains("付款成功")
                    || lower.contains("已支付") || lower.contains("消费") || lower.contains("扣款");
            if (incomeClear) {
                expenseHit = false;
            } else if (expenseClear) {
                incomeHit = false;
            }
        }

        // Base confidence: refund 0.94, keyword-decided direction 0.72, no direction cue at all
        // 0.64 (defaulting to expense).
        int type;
        float conf;
        if (refundHit) {
            type = Transaction.TYPE_INCOME;
            conf = 0.94f;
        } else if (incomeHit) {
            type = Transaction.TYPE_INCOME;
            conf = 0.72f;
        } else if (expenseHit) {
            type = Transaction.TYPE_EXPENSE;
            conf = 0.72f;
        } else {
            type = Transaction.TYPE_EXPENSE;
            conf = 0.64f;
        }

        String category = categoryOf(lower, type);
        String merchant = merchantOf(full);

        // Bonuses: +0.12 for the three app channels, +0.06 otherwise, +0.04 for a yuan sign, +0.05
        // for a specific category. Example: a WeChat refund with "¥" scores 0.94+0.12+0.04+0.05 =
        // 1.15, capped to 0.98.
        if ("wechat".equals(source) || "alipay".equals(source) || "unionpay".equals(source)) {
            conf += 0.12f;
        } else {
            conf += 0.06f;
        }
        if (CURRENCY.matcher(full).find()) {
            conf += 0.04f;
        }
        if (!"其他".equals(category) && !"其他收入".equals(category)) {
            conf += 0.05f;
        }
        // Guesses without any direction cue never exceed 0.68; e.g. 0.64+0.12+0.04+0.05 = 0.85
        // becomes 0.68.
        if (!expenseHit && !incomeHit && !refundHit) {
            conf = Math.min(conf, 0.68f);
        }
        if (conf > 0.98f) {
            conf = 0.98f;
        }

        return new Result(type, cents, category, merchant == null ? "" : merchant,
                conf, source, sourceLabel(source), full);
    }

    /**
     * Maps full-width digits, dot, yen sign, comma and colon to ASCII and line breaks to spaces so
     * the ASCII-only amount patterns match; null becomes "".
     */
    private static String clean(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch >= '\uFF10' && ch <= '\uFF19') {
                ch = (char) (ch - '\uFF10' + '0');
            } else if (ch == '\uFF0E') {
                ch = '.';
            } else if (ch == '\uFFE5') {
                ch = '¥';
            } else if (ch == '\uFF0C') {
                ch = ',';
            } else if (ch == '\uFF1A') {
                ch = ':';
            }
            if (ch == '\n' || ch == '\r' || ch == '\t') {
                ch = ' ';
            }
            sb.append(ch);
        }
        // Thousands separators are removed last, after full-width commas were mapped, so
        // "１，２３４.５０" becomes "1234.50"; a comma is removed only when three digits follow it.
        return sb.toString()
                .replace('\u00A0', ' ')
                .replace("\u202F", " ")
                .replaceAll(" {2,}", " ")
                .trim()
                .replaceAll("(?<=\\d),(?=\\d{3})", "");
    }

    /**
     * Returns "wechat", "alipay", "unionpay", "bank", "other" or null. WeChat and Alipay packages
     * return null when their title test fails instead of falling through to the bank or wallet
     * checks.
     */
    private static String detectSource(String pkg, String title, String full) {
        String p = pkg == null ? "" : pkg.toLowerCase();
        String t = title == null ? "" : title;
        if (p.equals("com.tencent.mm")) {
            boolean transferHint = containsAny(full, TRANSFER_OUT_WORDS) || containsAny(full, TRANSFER_IN_WORDS);
            if (t.contains("微信支付") || t.contains("微信收款助手") || t.contains("微信转账")
                    || full.contains("微信支付凭证") || full.contains("微信支付收款")
                    || (t.contains("服务通知") && (full.contains("微信支付") || transferHint))
                    || (t.equals("微信") && transferHint)) {
                return "wechat";
            }
            return null;
        }
        if (p.contains("alipay") || p.equals("com.eg.android.alipaygphone")) {
            if (t.contains("支付宝") || t.contains("支付助手")
                    || (t.contains("交易提醒") && (full.contains("扣款") || full.contains("支付")
                    || full.contains("收款") || full.contains("支出") || full.contains("消费")
                    || full.contains("入账") || full.contains("收入")))) {
                return "alipay";
            }
            return null;
        }
        if (p.contains("unionpay") || t.contains("云闪付")) {
            return "unionpay";
        }
        if (t.contains("银行") || p.contains("bank") || p.startsWith("com.icbc")
                || p.startsWith("com.ccb") || p.startsWith("com.chinamworld")
                || p.startsWith("com.cmbchina") || p.startsWith("com.bankcomm")) {
            return "bank";
        }
        // Catches bank SMS relayed by other apps: a card tail-number mention plus a transaction
        // verb.
        if (full.contains("尾号") && containsAny(full, new String[]{"消费", "支出", "入账", "转账", "收入", "扣款", "取现"})) {
            return "bank";
        }
        // The "Pay" check is case-sensitive while "wallet" is checked lowercased.
        if (t.contains("钱包") || t.toLowerCase().contains("wallet") || t.contains("Pay") || p.contains("wallet")) {
            return "other";
        }
        return null;
    }

    /**
     * Display name for the key; any unrecognised key, including "other", maps to the generic
     * label.
     */
    private static String sourceLabel(String key) {
        if ("wechat".equals(key)) {
            return "微信支付";
        }
        if ("alipay".equals(key)) {
            return "支付宝";
        }
        if ("unionpay".equals(key)) {
            return "云闪付";
        }
        if ("bank".equals(key)) {
            return "银行通知";
        }
        return "其他支付";
    }

    /**
     * Expects already lowercased text.
     */
    private static boolean looksLikeMarketing(String lower) {
        for (String w : HARD_MARKETING) {
            if (lower.contains(w)) {
                return true;
            }
        }
        boolean hasTxn = containsAny(lower, SUCCESS_WORDS)
                || lower.contains("付款金额") || lower.contains("交易金额");
        if (hasTxn) {
            return false;
        }
        for (String w : SOFT_MARKETING) {
            if (lower.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries the rules from most to least specific and returns the first positive amount, or -1 if
     * every rule fails; RMB/CNY prefixes come last.
     */
    private static long findAmount(String full) {
        long cents = firstAmount(AMOUNT_LABEL, full);
        if (cents > 0) {
            return cents;
        }
        cents = firstAmount(MONEY_SYMBOL, full);
        if (cents > 0) {
            return cents;
        }
        cents = firstYuanAmount(full);
        if (cents > 0) {
            return cents;
        }
        cents = firstAmount(AMOUNT_AFTER_KEYWORD, full);
        if (cents > 0) {
            return cents;
        }
        return firstAmount(RMB, full);
    }

    /**
     * Skips each match whose 10 preceding characters contain an excluded word and returns the
     * first remaining positive amount.
     */
    private static long firstYuanAmount(String full) {
        Matcher m = YUAN.matcher(full);
        while (m.find()) {
            int amountStart = m.start(1);
            int windowStart = Math.max(0, amountStart - 10);
            String window = full.substring(windowStart, amountStart);
            if (containsAny(window, YUAN_EXCLUDE)) {
                continue;
            }
            long cents = toCents(m.group(1));
            if (cents > 0) {
                return cents;
            }
        }
        return -1;
    }

    /**
     * Zero amounts such as "0.00" are skipped so a later match can still be used.
     */
    private static long firstAmount(Pattern p, String full) {
        Matcher m = p.matcher(full);
        while (m.find()) {
            long cents = toCents(m.group(1));
            if (cents > 0) {
                return cents;
            }
        }
        return -1;
    }

    /**
     * Converts "12.5" to 1250 and "12.50" to 1250; the patterns guarantee at most 8 integer
     * digits, so the long never overflows. Returns -1 for zero or unparsable input.
     */
    private static long toCents(String numStr) {
        try {
            int dot = numStr.indexOf('.');
            String yPart = dot < 0 ? numStr : numStr.substring(0, dot);
            String cPart = dot < 0 ? "" : numStr.substring(dot + 1);
            if (yPart.isEmpty()) {
                yPart = "0";
            }
            // A single decimal digit means tenths, so it is padded: "5" becomes "50" cents.
            if (cPart.length() == 1) {
                cPart += "0";
            }
            if (cPart.length() > 2) {
                cPart = cPart.substring(0, 2);
            }
            long cents = Long.parseLong(yPart) * 100L + Long.parseLong(cPart.isEmpty() ? "0" : cPart);
            // Zero is reported as -1 so every caller can use a single "> 0" test.
            return cents > 0 ? cents : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static boolean containsAny(String text, String[] words) {
        for (String w : words) {
            if (text.contains(w)) {
                return true;
            }
        }
        return false;
    }

    // ---------- 分类 ----------

    private static String categoryOf(String lower, int type) {
        // Income categories are checked in order, so a refund that mentions salary is still "退款".
        if (type == Transaction.TYPE_INCOME) {
            if (lower.contains("退款") || lower.contains("退货")) {
                return "退款";
            }
            if (lower.contains("工资") || lower.contains("薪资") || lower.contains("月薪")
                    || lower.contains("发薪")) {
                return "工资";
            }
            if (lower.contains("奖金") || lower.contains("年终奖") || lower.contains("绩效")
                    || lower.contains("提成")) {
                return "奖金";
            }
            if (lower.contains("理财") || lower.contains("收益") || lower.contains("利息")
                    || lower.contains("分红") || lower.contains("基金") || lower.contains("股票")) {
                return "理财";
            }
            if (lower.contains("红包") || lower.contains("礼金")) {
                return "红包";
            }
            // Generic transfers without a more specific income cue fall into "人情".
            if (lower.contains("转账") || lower.contains("转入")) {
                return "人情";
            }
            return "其他收入";
        }
        // Expense rules run top to bottom and the first hit wins, so "美团打车" is filed as 餐饮 because
        // the dining list is checked before transport.
        if (has(lower, "美团", "饿了么", "外卖", "餐厅", "饭店", "火锅", "烧烤",
                "咖啡", "奶茶", "星巴克", "瑞幸", "麦当劳", "肯德基", "必胜客",
                "食堂", "早餐", "午餐", "晚餐", "美食", "小吃", "面馆", "烘焙")) {
            return "餐饮";
        }
        if (has(lower, "滴滴", "高德", "出租车", "打车", "地铁", "公交", "加油",
                "中石化", "中石油", "停车", "高速", "铁路", "12306", "机票",
                "共享单车", "哈啰", "青桔", "充电桩", "交通")) {
            return "交通";
        }
        if (has(lower, "淘宝", "天猫", "京东", "拼多多", "唯品会", "超市",
                "商场", "便利店", "盒马", "山姆", "沃尔玛", "屈臣氏", "优衣库",
                "购物", "百货")) {
            return "购物";
        }
        if (has(lower, "房租", "租金", "物业", "水费", "电费", "燃气", "宽带",
                "家政", "维修", "居住")) {
            return "居住";
        }
        if (has(lower, "医院", "药店", "药房", "诊所", "体检", "医疗", "挂号", "牙科")) {
            return "医疗";
        }
        if (has(lower, "学费", "课程", "培训", "书店", "图书", "教育", "考试", "驾校")) {
            return "教育";
        }
        if (has(lower, "电影", "影院", "游戏", "腾讯视频", "爱奇艺", "优酷", "b站",
                "网易云", "音乐", "会员", "ktv", "酒吧", "演出", "门票", "娱乐")) {
            return "娱乐";
        }
        if (has(lower, "健身", "瑜伽", "游泳", "球场", "运动", "跑步", "羽毛球")) {
            return "运动";
        }
        if (has(lower, "酒店", "民宿", "携程", "飞猪", "景区", "旅游", "旅行", "度假")) {
            return "旅行";
        }
        if (has(lower, "宠物", "猫粮", "狗粮", "兽医", "铲屎")) {
            return "宠物";
        }
        if (has(lower, "话费", "流量", "中国移动", "中国联通", "中国电信", "通讯")) {
            return "通讯";
        }
        if (has(lower, "apple", "苹果", "华为", "小米", "数码", "电脑", "手机",
                "耳机", "相机", "键盘", "显示器")) {
            return "数码";
        }
        // Only reachable for expenses; for income, "利息" is caught earlier as 理财.
        if (has(lower, "保险", "还款", "手续费", "利息", "信用卡", "贷款", "金融")) {
            return "金融";
        }
        if (has(lower, "红包", "礼物", "份子", "请客", "人情", "转账")) {
            return "人情";
        }
        return "其他";
    }

    private static boolean has(String lower, String... words) {
        for (String w : words) {
            if (lower.contains(w)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tries label, transfer recipient, "在/向…消费" phrase, then brackets, keeping the first non-null
     * capture even if later checks reject it; returns "" rather than null.
     */
    private static String merchantOf(String full) {
        String m = firstGroup(MERCHANT_LABEL, full);
        if (m == null) {
            m = firstGroup(MERCHANT_TRANSFER, full);
        }
        if (m == null) {
            m = firstGroup(MERCHANT_IN, full);
        }
        if (m == null) {
            m = firstGroup(MERCHANT_BRACKET, full);
        }
        if (m == null) {
            return "";
        }
        m = m.trim();
        // Drops a leading "你" left over from phrases like "向你…".
        if (m.startsWith("你")) {
            m = m.substring(1);
        }
        // Rejects names outside 2–20 characters; a 21–22 character label or bracket capture is
        // discarded entirely, not trimmed.
        if (m.length() < 2 || m.length() > 20) {
            return "";
        }
        // 排除渠道名和纯卡号/数字串
        if (m.contains("微信") || m.contains("支付宝") || m.contains("银行")) {
            return "";
        }
        // Rejects masked card numbers such as "6222 **** 1234".
        if (m.matches("^[0-9\\s\\-*]+$")) {
            return "";
        }
        return m;
    }

    /**
     * Only the first match is considered; a later, better match of the same pattern is never
     * tried.
     */
    private static String firstGroup(Pattern p, String full) {
        Matcher m = p.matcher(full);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Immutable parse output; type 1 is income and 0 is expense, amountCents is always positive,
     * and merchant is "" when none was found.
     */
    public static class Result {
        public final int type;
        public final long amountCents;
        public final String category;
        public final String merchant;
        public final float confidence;
        public final String sourceKey;
        public final String sourceLabel;
        /**
         * The cleaned, possibly truncated text the rules ran on, not the original notification.
         */
        public final String rawText;

        Result(int type, long amountCents, String category, String merchant,
               float confidence, String sourceKey, String sourceLabel, String rawText) {
            this.type = type;
            this.amountCents = amountCents;
            this.category = category;
            this.merchant = merchant;
            this.confidence = confidence;
            this.sourceKey = sourceKey;
            this.sourceLabel = sourceLabel;
            this.rawText = rawText;
        }

        public boolean isIncome() {
            return type == Transaction.TYPE_INCOME;
        }
    }
}
