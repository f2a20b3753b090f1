/*
 * Runs a paid-SMS purchase screen on a 240x320 canvas. The constructor reads price and sender
 * settings either from the "/dcn.bin" table (payMode 1) or from attributes and bundled resources
 * (payMode 0), and loads per-slot progress from the "_paysmscount" record store. After init, paint
 * shows a loading panel; the next pollState builds the sendQueue of SmsItem messages, and later
 * polls show the fee notice and send one message whenever handleKey has flagged a confirm. Callers
 * read resultBuffer[0]: "1" once the queue is built, "2" when paid, "3" when left unpaid.
 */
package unnamed;

import Engine.Midlet;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class PaySmsScreen {

    /**
     * 0 means the queue starts with a free message (type 0); 1 means paid messages only. pollState
     * increments it after each build, so the build after a free message makes the paid queue.
     */
    private int stage = 0;

    //计费参数
    private int totalFeeFen,
                smsPriceFen,
                slot;
    private String itemName;
    /**
     * Returned by reference from pollState and only element 0 is ever written, so callers see the
     * same array each time.
     */
    private String [] resultBuffer = new String[2];

    /**
     * busy blocks keys during a send; useSavedProgress makes restoreProgress resume from
     * sentCounts; smsFull skips the real send and shows the "SMS-Full" attribute text instead.
     */
    private boolean busy, useSavedProgress, smsFull;

    private String providerName;

    /**
     * One byte per slot holding the sentIndex to resume from; 1 means no paid message sent yet,
     * since index 0 is the free or placeholder item.
     */
    private byte[] sentCounts;

    /**
     * Index 0 is a flag string ("1" when the destination began with 'X'), 1 and 2 are the prefix
     * and suffix wrapped around the per-slot text, 3 is the destination address.
     */
    private String [] smsConfig;
    /**
     * Item 0 is either the free message (type 0) or an empty placeholder (type 1); later items are
     * paid messages whose type holds the price in fen.
     */
    private SmsItem[] sendQueue;
    private Hashtable configMap;
    /**
     * yichaText comes from "/yicha.txt" as "name|code" and, when present, supplies the paid text
     * and address in payMode 0 and suppresses carrier detection.
     */
    private String yichaText, yichaTip, partnerCode, partnerName, desc;

    private String[] gameServiceNames;
    private TextPager tipPanel,
                      loadingPanel;

    private String message, hotlineNumber;

    /**
     * payMode 2 is only tested when composing the notice text. The msg fields define the text
     * rectangle used by both panels.
     */
    private int payMode, msgLeft, msgTop, msgWidth, msgHeight;

    /**
     * loading is set by init and after a free message, loaded by paint; pollState builds the queue
     * only when both are true, so each build waits for a painted frame.
     */
    private boolean sendRequested, loading, sendFailed, loaded;
    /**
     * sentIndex is the queue index of the next message; freeCount is 1 when index 0 is not a
     * charged message and is subtracted in every count shown.
     */
    private int sentIndex, freeCount;
    /**
     * Read from the "SP-Vendor" attribute: -2 selects the short notice and leaves the left label
     * white, 0 selects the long notice, and -1 is the default.
     */
    private int vendorIndex;
    private String smscAddress;
    private String[][] smscPrefixes = null;
    /**
     * Which carrier's prefix list matched the SMSC address; it also selects the game-service name
     * and the attribute suffix.
     */
    private int providerIndex;

    private static final char [] GAME_SERVICE_SUFFIXES = new char[]{'A','B'};

    /**
     * max is the number of slots and sizes sentCounts.
     */
    public PaySmsScreen(final String productCode, final int max)
    {
        resultBuffer[0] = null;
        resultBuffer[1] = null;
        gameServiceNames = new String[GAME_SERVICE_SUFFIXES.length];
        sendQueue = null;
        tipPanel = null;
        busy = false;
        yichaText = yichaTip = partnerCode = partnerName = null;
        msgLeft = 2;
        msgTop = 2;
        msgWidth = 236;
        // Leaves room under the text for the label row: 320 minus the top and bottom margins, one
        // line height and a small gap.
        msgHeight = 320 - 4 - GameCanvas.lineHeight - 5;
        sendRequested = false;
        sentIndex = 0;
        loading = false;
        sendFailed = false;
        loaded = false;
        freeCount = 0;
        vendorIndex = -1;
        providerIndex = 0;
        sentCounts = new byte[max];
        // Must follow the sentCounts allocation, because it either fills the array or overwrites
        // it from the store.
        syncRecordStore(false);
        String v;
        if ((v = Midlet.getAttribute("smsPric")) != null)
        {
            // Draw.parseField splits the attribute into parsedValue and parsedText; the price is
            // in fen, defaulting to 200.
            Draw.parseField(v);
            smsPriceFen = Integer.parseInt(Draw.parsedValue);
        }
        else
            smsPriceFen = 200;
        configMap = Midlet.loadTable("/dcn.bin");
        if (configMap == null) // 无配置表: 使用本地资源
        {
            payMode = 0;
            loadConfig();
        }
        else // 使用配置表
        {
            payMode = 1;
            smsConfig = new String[4];
            smsConfig[0] = "0";
            // True for any price from 200 to 399; a price of 100 takes the else branch and uses
            // the tier-1 keys.
            if (smsPriceFen / 200 == 1)
            {
                String[][] sendAddress = this.parseTable(this.getParam("DJSMSDest2"), true);
                String panel = this.getParam("DJSMSCode2");
                String[][] sectionSizes = this.parseTable(panel, true);
                desc = this.getParam("DJSMSDesc2");
                if (panel.length() <= 0)
                    panel = null;
                if (desc.length() <= 0)
                    desc = null;
                // If the tier-2 code or description is empty, falls back to the tier-1
                // destination, code and description and drops the price to 100.
                if (panel == null || desc == null)
                {
                    sendAddress = this.parseTable(this.getParam("DJSMSDest1"), true);
                    sectionSizes = this.parseTable(this.getParam("DJSMSCode1"), true);
                    desc = this.getParam("DJSMSDesc1");
                    this.smsPriceFen = 100;
                }
                smsConfig[1] = sectionSizes[0][0];
                smsConfig[2] = sectionSizes[0][1];
                // A leading 'X' on the destination is stripped and sets flag "1" with an empty
                // suffix; pollState then sends the prefix alone, without the per-slot text.
                if (sendAddress[0][0].charAt(0) == 'X')
                {
                    sendAddress[0][0] = sendAddress[0][0].substring(1, sendAddress[0][0].length());
                    smsConfig[0] = "1";
                    smsConfig[2] = "";
                }
                smsConfig[3] = sendAddress[0][0];
            }
            else
            {
                this.smsPriceFen = 100;
                String[][] sendAddress = this.parseTable(this.getParam("DJSMSDest1"), true);
                String[][] sectionSizes = this.parseTable(this.getParam("DJSMSCode1"), true);
                desc = this.getParam("DJSMSDesc1");
                smsConfig[1] = sectionSizes[0][0];
                smsConfig[2] = sectionSizes[0][1];
                if (sendAddress[0][0].charAt(0) == 'X')
                {
                    sendAddress[0][0] = sendAddress[0][0].substring(1, sendAddress[0][0].length());
                    smsConfig[0] = "1";
                    smsConfig[2] = "";
                }
                smsConfig[3] = sendAddress[0][0];
            }
        }
        // Each service name comes from "GameServiceNameA" or "GameServiceNameB", falling back to
        // the MIDlet name.
        for (int i = 0; i < GAME_SERVICE_SUFFIXES.length; i++)
        {
            gameServiceNames[i] = Midlet.getAttribute("GameServiceName" + GAME_SERVICE_SUFFIXES[i]);
            if (gameServiceNames[i] == null)
                gameServiceNames[i] = Midlet.getAttribute("MIDlet-Name");
            else
            {
                Draw.parseField(gameServiceNames[i]);
                gameServiceNames[i] = Draw.parsedText;
            }
        }
        // In payMode 0, loadConfig may already have changed providerIndex, so the vendor attribute
        // read here belongs to the detected carrier.
        if ((v = Midlet.getAttribute("SP-Vendor" + providerIndex)) != null)
        {
            Draw.parseField(v);
            vendorIndex = Integer.parseInt(Draw.parsedValue);
            providerName = Draw.parsedText;
        }
        else
        {
            vendorIndex = -1;
            providerName = "样例服务商";
        }
        hotlineNumber = Midlet.getAttribute("KeFuTel");
        if (hotlineNumber != null)
        {
            Draw.parseField(hotlineNumber);
            hotlineNumber = Draw.parsedText;
        }
    }

    /**
     * price is in yuan and becomes fen. Example: price 4 with smsPriceFen 200 gives totalFeeFen
     * 400, and pollState builds 400/200+1 = 3 items.
     */
    public final void init(final int price, final int account, final String name, final boolean savedIn, final boolean smsOut)
    {
        totalFeeFen = price * 100;
        slot = account;
        itemName = name;
        resultBuffer[0] = null;
        resultBuffer[1] = null;
        loadingPanel = null;
        tipPanel = null;
        loadingPanel = new TextPager();
        // This panel stays visible until paint has drawn it once and pollState has replaced it
        // with the notice.
        loadingPanel.setText("加载中...", msgLeft, msgTop, 240 - 4, 316, 0xffffff, 3);
        sentIndex = 0;
        freeCount = 0;
        loading = true;
        sendRequested = false;
        sendFailed = false;
        loaded = false;
        useSavedProgress = savedIn;
        smsFull = smsOut;

        //选择场景
        if (payMode == 0 || smsConfig != null && smsConfig[0] == "0")
        { //不存在免费短信，进入场景 1
            // No free message, so freeCount is 1 at once and the placeholder at index 0 is never
            // counted or sent.
            stage = 1;
            freeCount = 1;
        }
        else //存在免费短信，进入场景 0
        {
            // freeCount stays 0 here; pollState sets it to 1 when it finds the type-0 item.
            stage = 0;
        }

        restoreProgress();
    }

    /**
     * Without saved progress the index is always reset to 1, skipping item 0.
     */
    private void restoreProgress()
    {
        if (useSavedProgress)
            sentIndex = sentCounts[slot];
        else
            sentIndex = 1;
    }

    public final void paint(final Graphics g)
    {
        g.setClip(0, 0, 240, 320);
        //paint background

        g.setColor(128, 128, 128);
        g.fillRect(0, 0, 240, 320);
        // Setting loaded is the signal pollState waits for before building the queue.
        if (loadingPanel != null && tipPanel == null)
        {
            g.setColor(0xffffff);
            loadingPanel.paint(g);
            loaded = true;
        }
        if (tipPanel != null)
        {
            g.setColor(0xffffff);
            tipPanel.paint(g);
            // The line marks the top of the label row under the text area.
            g.drawLine(0, msgTop + msgHeight , 240, msgTop + msgHeight);
            g.setColor(0xffffff);
            g.drawString(Midlet.canvas.session.payRightLabel, 240 - BaseScreen.stringWidth(Midlet.canvas.session.payRightLabel) - 2, msgTop + msgHeight + 2, 20);
            // The confirm label is hidden after a failed send, matching handleKey, which then
            // ignores confirm.
            if (!sendFailed)
            {
                // Without this the label keeps the white set just above, as it does for
                // vendorIndex -2.
                if (vendorIndex != -2)
                    g.setColor(0xff0000);
                g.drawString(Midlet.canvas.session.payLeftLabel, 2, msgTop + msgHeight + 3, 20);
            }
        }
    }

    /**
     * Keys are ignored while a send runs and before the queue exists.
     */
    public final void handleKey(final int keyCode)
    {
        if (busy)
            return;
        if (sendQueue == null)
            return;
        switch (keyCode)
        {
            case -6: // 确认
                // Only raises a flag; the send itself happens on the next pollState.
                if (!sendFailed)
                    sendRequested = true;
                break;
            case 1: // 翻页
            case 6: // 翻页
                if (tipPanel != null)
                    tipPanel.handleKey(keyCode);
                break;
            case -7: // 返回
                // With saved progress, backing out counts as paid only past the last paid index;
                // example: length 3, freeCount 1, sentIndex 3 gives "2" and resets the slot to 1.
                // Without it, any paid message sent counts as "2".
                if (useSavedProgress)
                {
                    if (sentIndex > sendQueue.length - freeCount)
                    {
                        resultBuffer[0] = "2";
                        sentCounts[slot] = 1;
                    }
                    else
                        resultBuffer[0] = "3";
                }
                else
                {
                    if (sentIndex - freeCount >= 1)
                        resultBuffer[0] = "2";
                    else
                        resultBuffer[0] = "3";
                }
                // Writes sentCounts back so a later init with savedIn resumes from it.
                syncRecordStore(true);
                break;
        }
    }

    public final String[] pollState()
    {
        // Runs once per build; loading is cleared so the queue is not rebuilt on the next frame.
        if (loading && loaded)
        {
            loading = false;
            PaySmsScreen me = this;

            SmsItem[] items = null;
            String [][] sectionSizes = null, sendAddress = null;
            int sentCount = 0,
                section = 0;

            if (me.stage == 0)
            {
                if (me.payMode == 1)
                {
                    // The free message takes its text from the "freesms" attribute of the slot and
                    // a row chosen by Draw.random from the free code table.
                    String text = Midlet.getAttribute("freesms" + me.slot);
                    Draw.parseField(text);
                    sendAddress = me.parseTable(me.getParam("DJFreeDest"), true);
                    sectionSizes = me.parseTable(me.getParam("DJFreeCode"), true);
                    section = Draw.random(sectionSizes.length / 2);
                }
                // Only item 0 is filled in this branch; the paid items come from the rebuild that
                // follows the free send.
                items = new SmsItem[totalFeeFen / smsPriceFen + 1];
                items[0] = new SmsItem();
                items[0].type = 0;
                if (me.payMode == 1)
                {
                    // Appends the remaining paid count; example: length 3, freeCount 0, sentIndex
                    // 1 gives the suffix "-2".
                    items[0].text = sectionSizes[section][0] + Draw.parsedText +  sectionSizes[section][1] + "-" + (items.length - freeCount - sentIndex);
                    items[0].address = sendAddress[section][0];
                }
                items[0].provider = me.gameServiceNames[me.providerIndex];
            }
            else
            {
                sentCount = totalFeeFen / smsPriceFen + 1;
                items = new SmsItem[sentCount];
                items[0] = new SmsItem();
                items[0].type = 1;
                items[0].text = "";
                items[0].address = "";
                items[0].provider = gameServiceNames[providerIndex];
                if (me.payMode == 0)
                {
                    // Without yicha the text and number come from an attribute such as "paysmsA"
                    // plus the slot; with it, the partner name is the text and the partner code
                    // the address.
                    if (me.yichaText == null)
                    {
                        String text = Midlet.getAttribute("paysms" + me.GAME_SERVICE_SUFFIXES[me.providerIndex] + me.slot);
                        Draw.parseField(text);
                    }
                    else
                    {
                        Draw.parsedText = me.partnerName;
                        Draw.parsedValue = me.partnerCode;
                    }
                    // Every paid item gets the same text and address, read from the static
                    // Draw.parsedText and parsedValue, with type set to the price in fen.
                    for (int i = 1; i < sentCount; i++)
                    {
                        items[i] = new SmsItem();
                        items[i].type = smsPriceFen;
                        items[i].text = Draw.parsedText;
                        items[i].address = Draw.parsedValue;
                        items[i].provider = gameServiceNames[providerIndex];
                    }
                }
                else if (me.payMode == 1)
                {
                    // Flag "0" adds the slot text between prefix and suffix; flag "1" sends prefix
                    // plus empty text.
                    if (me.smsConfig[0] == "0")
                    {
                        String text = Midlet.getAttribute("paysms" + me.slot);
                        Draw.parseField(text);
                    }
                    else
                        Draw.parsedText = "";
                    for (int i = 1; i < sentCount; i++)
                    {
                        items[i] = new SmsItem();
                        items[i].type = smsPriceFen;
                        items[i].text = me.smsConfig[1] + Draw.parsedText +  me.smsConfig[2];
                        items[i].address = me.smsConfig[3];
                        items[i].provider = me.gameServiceNames[me.providerIndex];
                    }
                }
            }
            me.stage++;

            me.sendQueue = items;

            me.loadingPanel = null;

            // "1" tells the caller the queue is ready; later polls leave it unless a send
            // finishes.
            this.resultBuffer[0] = "1";
            return this.resultBuffer;
        }
        if (sendQueue == null)
            return resultBuffer;


        // The first item's type decides between the free-message screen and the paid notice.
        SmsItem smsItem = this.sendQueue[0];
        if (smsItem.type == 0)
        {
            freeCount = 1;
            if (tipPanel == null)
            {
                tipPanel = new TextPager();
                tipPanel.setText(
                    "\n为了您能更好的体验到游戏的精彩," +
                    "欢迎您发送免费短信," +
                    "体验游戏极品道具和服务," +
                    "本条免费",
                    msgLeft,
                    msgTop,
                    msgWidth,
                    msgHeight,
                    0xffffff,
                    20);
            }
        }
        else if (tipPanel == null && sentIndex < this.sendQueue.length)
        {
            // Rebuilt only when tipPanel was cleared, which happens after each successful send, so
            // the counts stay current.
            tipPanel = new TextPager();
            if (this.smsFull)
                message = "\n" + this.itemName + "\n" + Midlet.getAttribute("SMS-Full");
            else
            {
                switch (this.vendorIndex)
                {
                    case -2:
                        message = "\n" + this.itemName;
                        break;
                    case 0:
                        // Example: length 3, freeCount 1, sentIndex 1 shows 2 messages in total, 0
                        // sent and 2 still to send.
                        message = "\n 短信点播信息搜索业务看使用技巧，获送" + this.itemName +
                            ",信息费" + (sendQueue[sentIndex].type / 100) + "元/条，共" + (sendQueue.length - freeCount) + "条，合计" + (totalFeeFen / 100) +
                            "元，不含通信费。点击“确认”开始享受服务，" +
                            "返回则不扣费。客服电话：" + hotlineNumber +
                            "\n您已经发送" + (sentIndex - freeCount) + "条短信，还需发送" + (sendQueue.length - sentIndex) + "条短信。";
                        break;
                    default:
                        if (payMode == 0 || payMode == 2)
                        {
                            message = this.itemName + " 需要发送" + (sendQueue.length - freeCount) + "条短信,已发送" + (sentIndex - freeCount) + "条，" +
                                "还需发送" + (sendQueue.length - sentIndex) + "条。" + "\n";
                            // A "/yichaTip.txt" text replaces the standard provider and fee
                            // sentence.
                            if (yichaTip != null)
                                message += yichaTip;
                            else
                            {
                                message += "您将选择使用由" + providerName + "提供的" + sendQueue[sentIndex].provider +
                                    "，信息费" + (sendQueue[sentIndex].type / 100) + "元/条(不含通信费)，需要发送" + (sendQueue.length - freeCount) + "条短信，" +
                                    "共" + (totalFeeFen / 100) +
                                    "元(不含通信费)。继续点播获取游戏短信攻略，返回则不扣费。客服电话：" + hotlineNumber + "。";
                            }
                        }
                        else if (payMode == 1)
                        {
                            // payMode 1 appends the description read from the config table.
                            message = this.itemName + "  " +
                            "\n需要发送" + (sendQueue.length - freeCount) + "条短信,共" + (totalFeeFen / 100) + "元(不含通信费)。 " +
                            "已发送" + (sentIndex - freeCount) + "条，还需发送"
                            + (sendQueue.length - sentIndex) + "条。客服电话：" + hotlineNumber + "。\n" + desc;
                        }
                }
            }
            tipPanel.setText(message, msgLeft, msgTop, msgWidth, msgHeight, 0xffffff, 20);
        }

        if (sendRequested)
        {
            sendRequested = false;
            busy = true;

            // A free message is always sent from index 0; otherwise restoreProgress picks the
            // index again from sentCounts or 1.
            if (smsItem.type == 0 && !loading)
                sentIndex = 0;
            else
                restoreProgress();

            // When smsFull is set the send is skipped and treated as successful; a false return
            // from Draw.sendSms takes the failure path.
            if (!smsFull && !Draw.sendSms(sendQueue[sentIndex].text, sendQueue[sentIndex].address))
            {
                // After failure only Back works, since sendFailed blocks confirm and hides its
                // label.
                tipPanel = null;
                tipPanel = new TextPager();
                tipPanel.setText("发送失败……\n请返回后重试。", msgLeft, msgTop, msgWidth, msgHeight, 0xffffff, 20);
                sendFailed = true;
                busy = false;
            }
            else
            {
                // Setting loading again, with loaded still true from the earlier paint, makes the
                // next poll build the paid queue, since stage is now 1.
                if (smsItem.type == 0)
                {
                    loading = true;
                    sendRequested = false;
                    sentIndex = 1;
                    restoreProgress();
                }
                else
                {
                    sentIndex++;
                    // Saves progress in memory after every paid message; it reaches the store only
                    // on completion or Back.
                    sentCounts[slot] = (byte) sentIndex;
                }
                // Example: a fee below one message price gives a queue of length 1, so the free
                // send alone completes the purchase with "2".
                if (sentIndex >= sendQueue.length)
                {
                    sendRequested = false;
                    resultBuffer[0] = "2";
                    sentCounts[slot] = 1;
                    syncRecordStore(true);
                }
                // Clearing the panel makes the next poll rebuild the notice with the new counts.
                tipPanel = null;
                busy = false;
            }
        }

        return resultBuffer;
    }

    /**
     * Returns null for null or empty input. Drops the last character, rotates each digit and
     * uppercase letter back three places within its own range, then splits rows on ';' and cells
     * on '|'.
     */
    private String[][] parseTable(final String srcString, boolean flCodeMode)
    {
        String[][] table = null;
        if (srcString == null)
            return table;
        if (srcString.length() <= 0)
            return table;
        // The final character is never part of the table.
        String s = srcString.substring(0, srcString.length() - 1);

        System.out.println(s);
        byte[] srcBytes = s.getBytes();

        byte[] tempBytes = new byte[srcBytes.length];
        for (int i = 0; i < srcBytes.length; i++)
        {
            byte b = srcBytes[i];
            if (b >= '0' && b <= '9')
                b += (b <= '2') ? 7 : -3;
            else if (b >= 'A' && b <= 'Z')
                b += (b <= 'C') ? 23 : -3;
            tempBytes[i] = b;
        }
        s = new String(tempBytes);

        char cellSeparator = '|';
        // The appended ';' ends the last row so splitArray returns it as a row.
        Object[] rows = Draw.splitArray(s + ";", ';', cellSeparator);
        if (rows != null)
        {
            table = new String[rows.length][];
            for (int i = 0; i < rows.length; i++)
                table[i] = (String[]) rows[i];
        }
        return table;
    }

    /**
     * Returns null when the map is absent or lacks the key; callers get the value's toString form.
     */
    private String getParam(final String key)
    {
        if (configMap != null && key != null && configMap.containsKey(key))
            return configMap.get(key).toString();
        return null;
    }

    /**
     * Called only in payMode 0; fills the yicha fields or, if there is no yicha text, detects the
     * carrier.
     */
    private void loadConfig()
    {

        String[] textBuffers = new String[2];

        if (yichaText == null)
            yichaText = readResource("/yicha.txt");
        if (partnerCode == null && partnerName == null && yichaText != null && yichaText.length() > 0)
        {
            // The text before the first '|' is the partner name; the text after it is the partner
            // code.
            int pos = yichaText.indexOf("|");
            partnerCode = yichaText.substring(pos + 1);
            partnerName = yichaText.substring(0, pos);
            if (yichaTip == null)
                yichaTip = readResource("/yichaTip.txt");
        }
        if (yichaText == null)
        {
            // Reads the SMSC address from the messaging system property; a "+86" or "+086" country
            // code is stripped before matching.
            smscAddress = System.getProperty("wireless.messaging.sms.smsc");
            if (smscAddress != null)
            {
                if (smscAddress.indexOf("+86") != -1)
                    smscAddress = smscAddress.substring(3, smscAddress.length());
                else if (smscAddress.indexOf("+086") != -1)
                    smscAddress = smscAddress.substring(4, smscAddress.length());
                try
                {
                    // "/sdm.bin" holds two UTF strings, one per carrier; any read error returns
                    // with providerIndex left at 0.
                    InputStream in = getClass().getResourceAsStream("/sdm.bin");
                    DataInputStream dataIn = new DataInputStream(in);
                    textBuffers[0] = dataIn.readUTF();
                    textBuffers[1] = dataIn.readUTF();
                    dataIn.close();
                }
                catch (Exception ignore)
                {
                    return;
                }
                boolean overFlag = false;
                // Row 0 of each carrier's table lists prefixes; the first carrier with a prefix
                // that starts the SMSC address wins.
                for (int i = 0; i < textBuffers.length; i++)
                {
                    Object[] records = Draw.splitArray(textBuffers[i], ';', '|');
                    if (records != null)
                    {
                        smscPrefixes = new String[records.length][];
                        for (int j = 0; j < records.length; j++)
                        {
                            smscPrefixes[j] = (String[]) records[j];
                        }
                        for (int j = 0; j < smscPrefixes[0].length; j++)
                        {
                            if (smscAddress.indexOf(smscPrefixes[0][j]) == 0)
                            {
                                providerIndex = i;
                                overFlag = true;
                                break;
                            }
                        }
                    }
                    if (overFlag)
                        break;
                }
                // A carrier other than the first takes its price from "smsPric1", defaulting to
                // 200.
                if (providerIndex != 0)
                {
                    String v;
                    if ((v = Midlet.getAttribute("smsPric1")) != null)
                    {
                        Draw.parseField(v);
                        smsPriceFen = Integer.parseInt(Draw.parsedValue);
                    }
                    else
                        smsPriceFen = 200;
                }
            }
        }
    }

    /**
     * Reads a bundled resource, drops every CR and LF byte and decodes the rest as UTF-8; returns
     * null if the resource is missing or reading fails.
     */
    private static String readResource(final String path)
    {
        InputStream in = null;
        String out = null;
        try
        {
            in = Midlet.midlet.getClass().getResourceAsStream(path);
        }
        catch (Exception ignore)
        {
            in = null;
        }
        if (in != null)
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try
            {
                int nextByte;
                while ((nextByte = in.read()) != -1)
                {
                    if (nextByte != '\r' && nextByte != '\n')
                        bytes.write(nextByte);
                }

                byte[] data = bytes.toByteArray();

                out = new String(data, "UTF-8");

                in.close();
                bytes.close();
            }
            catch (Exception ignore)
            {
            }
        }
        return out;
    }

    /**
     * Saves when saveIn is true or the store is empty; otherwise loads record 1 into sentCounts.
     * Any exception is ignored and leaves the array as it was.
     */
    private void syncRecordStore(boolean saveIn)
    {
        try
        {
            RecordStore rs = RecordStore.openRecordStore("_paysmscount", true);
            int recordCount = rs.getNumRecords();
            if (saveIn || recordCount == 0)
            {
                rs.closeRecordStore();
                // Deleting and recreating the store keeps a single record, so the later
                // getRecord(1) finds it.
                RecordStore.deleteRecordStore("_paysmscount");
                rs = RecordStore.openRecordStore("_paysmscount", true);
                // On first run every slot starts at 1 before being saved.
                if (recordCount == 0)
                    for (int j = 0; j < sentCounts.length; j++)
                        sentCounts[j] = 1;
                rs.addRecord(sentCounts, 0, sentCounts.length);
                rs.closeRecordStore();
            }
            else
            {
                rs.getRecord(1, sentCounts, 0);
                rs.closeRecordStore();
            }
        }
        catch (Exception ignore)
        {
        }
    }
}
