import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable, Constants {
    static int previousSelection = -1;
    static int scrollOffset = 0;
    static int pendingSelection = -1;
    static Resource currentResource = null;
    static int gold = 0;
    static int textBaseCount = 0;
    static int textCount = 0;
    static int[] gameFlags = new int[188];
    static String errorMessage = "";
    static byte[] dataBuffer = new byte[8192];
    static byte[] textBuffer = new byte[8192];
    static int[] gameVars = new int[36];
    static int screenState;
    static SmsFee smsFee;
    // Packed per item: price << 24 | option index << 16 | paid message count << 8 | free message flag
    static int[] smsInfo = new int[5];
    static String smsConfig = null;
    static int purchaseItem;
    static String smsContent = "";
    static String smsAddress = "";
    static byte[] purchaseCounts = {0, 0, 0, 0, 0, 0};
    static byte[] itemPrices = {2, 2, 2, 4, 2};
    static String smsPrompt = null;
    static int sendAttempts = 5;
    // End offset of each loaded text in textChars
    static int[] textOffsets = new int[3072];
    static char[] textChars = new char[15360];
    static String currentText = "";
    static StringBuffer textBuilder = new StringBuffer(1024);

    private static void prepareSmsMessage() {
        try {
            String shortCodes = null;
            boolean useShortCode = false;
            String code = null;
            if ((smsInfo[gameVars[30]] & ~0xffffff) >> 24 == 1) {
                code = SmsUtil.split(SmsUtil.decode(SmsUtil.getValue(smsConfig, "DJSMSCode1")), ";")[(smsInfo[gameVars[30]] & 0xff0000) >> 16];
                shortCodes = SmsUtil.getValue(smsConfig, "DJSMSShortCode2");
                useShortCode = "1".equals(shortCodes);
            } else if ((smsInfo[gameVars[30]] & ~0xffffff) >> 24 == 2) {
                code = SmsUtil.split(SmsUtil.decode(SmsUtil.getValue(smsConfig, "DJSMSCode2")), ";")[(smsInfo[gameVars[30]] & 0xff0000) >> 16];
                shortCodes = SmsUtil.getValue(smsConfig, "DJSMSShortCode2");
                useShortCode = "1".equals(shortCodes);
            }
            if (shortCodes != null && shortCodes.length() > 0) {
                useShortCode = "1".equals(SmsUtil.split(shortCodes, ";")[(smsInfo[gameVars[30]] & 0xff0000) >> 16]);
            }
            int separator = code.indexOf(124);
            String content;
            if ((smsInfo[gameVars[30]] & 0xff) == 1) {
                content = code.substring(0, separator);
            } else if (useShortCode) {
                content = new StringBuffer().append(code.substring(0, separator))
                        .append(SmsUtil.encodeContent("570", "007", code.substring(separator + 1))).toString();
            } else {
                content = new StringBuffer().append(code.substring(0, separator)).append("570").append("007").append("00")
                        .append("000").append(code.substring(separator + 1)).toString();
            }
            if ((smsInfo[gameVars[30]] & 0xff) == 1 && purchaseCounts[gameVars[30]] == 0) {
                String[] freeMessage;
                smsContent = (freeMessage = SmsUtil.getFreeMessage("570", "007", "00", "000", new StringBuffer().append("").append(itemPrices[gameVars[30]]).toString()))[1];
                smsAddress = new StringBuffer().append("sms://").append(freeMessage[0]).toString();
                return;
            }
            smsContent = content;
            if ((smsInfo[gameVars[30]] & ~0xffffff) >> 24 == 1) {
                String dest = SmsUtil.split(SmsUtil.decode(SmsUtil.getValue(smsConfig, "DJSMSDest1")), ";")[(smsInfo[gameVars[30]] & 0xff0000) >> 16];
                smsAddress = new StringBuffer().append("sms://").append((smsInfo[gameVars[30]] & 0xff) == 1 ? dest.substring(1) : dest)
                        .toString();
                return;
            }
            if ((smsInfo[gameVars[30]] & ~0xffffff) >> 24 == 2) {
                String dest = SmsUtil.split(SmsUtil.decode(SmsUtil.getValue(smsConfig, "DJSMSDest2")), ";")[(smsInfo[gameVars[30]] & 0xff0000) >> 16];
                smsAddress = new StringBuffer().append("sms://").append((smsInfo[gameVars[30]] & 0xff) == 1 ? dest.substring(1) : dest)
                        .toString();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    static void tickSmsDialog(Popup popup) {
        popup.timer--;
        if (popup.phase == 0) {
            if (isKeyJustPressed(2080) || popup.timer < 0) {
                if (popup.itemId >= 0) {
                    popup.buttons[0].start();
                    popup.buttons[0].textId = popup.itemId + 230;
                    purchaseItem = popup.itemId;
                    popup.phase = 1;
                    return;
                }
                popup.close();
                popup.visible = false;
                return;
            }
        } else {
            popup.phase = 0;
            popup.close();
            popup.visible = false;
            popup.result = 1;
        }
    }

    private static void confirmPurchase(Popup popup, int choice, int cancelChoice) {
        if (choice != cancelChoice) {
            buildSmsPrompt();
            purchaseItem = gameVars[popup.stateIndex];
            gameVars[34] = 0;
            popup.buttons[0].start();
            popup.buttons[0].textId = 230 + purchaseItem;
            return;
        }
        popup.buttons[1].start();
        screenState = 246;
    }

    private static void buildSmsPrompt() {
        sendAttempts = 5;
        if (purchaseCounts[gameVars[30]] <= 0) {
            smsFee = SmsUtil.queryFee("570", "007", "00", "000", new StringBuffer().append("").append(itemPrices[gameVars[30]]).toString());
            int price = smsFee.getPrice();
            int optionIndex = smsFee.getIndex();
            int messageCount = smsFee.getCount();
            int freeFlag = smsFee.getFreeCode() == null ? 0 : 1;
            smsInfo[gameVars[30]] = price << 24 | optionIndex << 16 | messageCount << 8 | freeFlag;
        }
        Object o = null;
        Object o1 = null;
        loadText(230 + gameVars[30]);
        String itemName = currentText;
        loadText(235 + gameVars[30]);
        String itemDetail = currentText;
        String description = null;
        try {
            if (null == smsConfig) {
                smsConfig = SmsUtil.loadConfig();
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        if (null == smsFee) {
            try {
                if ((smsInfo[gameVars[30]] & ~0xffffff) >> 24 == 1) {
                    description = SmsUtil.split(SmsUtil.getValue(smsConfig, "DJSMSDesc1"), ";")[(smsInfo[gameVars[30]] & 0xff0000) >> 16];
                } else if ((smsInfo[gameVars[30]] & ~0xffffff) >> 24 == 2) {
                    description = SmsUtil.split(SmsUtil.getValue(smsConfig, "DJSMSDesc2"), ";")[(smsInfo[gameVars[30]] & 0xff0000) >> 16];
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        } else {
            description = smsFee.getDescription();
        }
        smsPrompt = itemDetail;
        if ((smsInfo[gameVars[30]] & 0xff) == 1) {
            smsPrompt = new StringBuffer().append(smsPrompt).append("n\u70b9\u51fb\"\u70b9\u64ad\"\u60a8\u5c06\u83b7\u5f97\"")
                    .append(itemName).append("\"\uff0c").append("\u9700\u53d1\u90011\u6761\u514d\u8d39\u77ed\u4fe1\uff0c")
                    .append((smsInfo[gameVars[30]] & 0xff00) >> 8).append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c")
                    .append((smsInfo[gameVars[30]] & ~0xffffff) >> 24).append("\u5143/\u6761\uff0c\u5408\u8ba1").append(itemPrices[gameVars[30]])
                    .append("\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-55501234n")
                    .toString();
        } else {
            smsPrompt = new StringBuffer().append(smsPrompt).append("n\u70b9\u51fb\"\u70b9\u64ad\"\u60a8\u5c06\u83b7\u5f97\"")
                    .append(itemName).append("\"\uff0c").append("\u9700\u53d1\u9001").append((smsInfo[gameVars[30]] & 0xff00) >> 8)
                    .append("\u6761\u6536\u8d39\u77ed\u4fe1\uff0c").append((smsInfo[gameVars[30]] & ~0xffffff) >> 24)
                    .append("\u5143/\u6761\uff0c\u5408\u8ba1").append(itemPrices[gameVars[30]])
                    .append("\u5143\uff08\u4e0d\u542b\u901a\u4fe1\u8d39\uff09\uff0c\u5ba2\u670d\u7535\u8bdd\uff1a010-55501234n")
                    .toString();
        }
        smsPrompt = new StringBuffer().append(smsPrompt).append(description).toString();
    }

    static void grantPurchase() {
        switch (purchaseItem) {
            case 0:
                gameFlags[0] = 1;
                return;
            case 1:
                gameFlags[1] = 1;
                addItemCount(12, 4, 1);
                return;
            case 2:
                gold += 10000;
                purchaseCounts[purchaseItem] = 0;
                return;
            case 3:
                gameFlags[3] = 1;
                return;
            case 4:
                gameFlags[4] = 1;
                purchaseCounts[purchaseItem] = 0;
                break;
            default:
                break;
        }
    }

    static void saveRecord() {
        RecordStore store = null;
        RecordEnumeration enumeration = null;
        int recordId = -1;
        byte[] data = dataBuffer;
        for (int i = 0; i < data.length; i++) {
            data[i] = 0;
        }
        try {
            enumeration = (store = RecordStore.openRecordStore("RPG3_MS", true)).enumerateRecords(null, null, false);
        } catch (Exception e1) {
            e1.printStackTrace();
            errorMessage = new StringBuffer().append(errorMessage).append(e1.getMessage()).toString();
        }
        try {
            if (!enumeration.hasNextElement()) {
                recordId = store.addRecord(data, 0, data.length);
            } else {
                recordId = enumeration.nextRecordId();
                data = store.getRecord(recordId);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        try {
            int offset = 108;
            for (int i = 0; i < 12; i++) {
                writeInt(data, offset, gameFlags[0 + i]);
                offset += 4;
            }
            for (int i = 0; i < 5; i++) {
                writeShort(data, offset, (short) purchaseCounts[i]);
                offset += 2;
            }
            for (int i = 0; i < 5; i++) {
                writeInt(data, offset, smsInfo[i]);
                offset += 4;
            }
            store.setRecord(recordId, data, 0, data.length);
            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception e1) {
            e1.printStackTrace();
            errorMessage = e1.getMessage();
        }
    }

    private static void resetTexts() {
        textBaseCount = 0;
        textCount = 0;
    }

    private static void rewindTexts() {
        textCount = textBaseCount;
    }

    private static int textLength(int index) {
        return textOffsets[index] - (index == 0 ? 0 : textOffsets[index - 1]);
    }

    private static void loadText(int index) {
        int length = textLength(index);
        int start = textOffsets[index] - length;
        textBuilder.delete(0, textBuilder.length());
        textBuilder.append(textChars, start, length);
        currentText = textBuilder.toString();
    }

    // Reads a block of UTF-8 texts and appends them after the texts already loaded
    private static void readTexts(DataInputStream stream) {
        int first = textCount;
        int charBase = first == 0 ? 0 : textOffsets[first - 1];
        char ch = '\0';
        int charIndex = 0;
        try {
            short count = stream.readShort();
            stream.read(dataBuffer, 0, count * 2);
            for (int i = 0; i < count; i++) {
                int high = 0xff & dataBuffer[i * 2];
                int low = 0xff & dataBuffer[i * 2 + 1];
                textOffsets[first + i] = (high << 8) + low;
            }
            for (int i = 0; i < count; i++) {
                stream.read(textBuffer, 0, textOffsets[first + i]);
                int pos = 0;
                int chars = 0;
                int byteLength = textOffsets[first + i];
                while (pos < byteLength) {
                    int lead;
                    switch ((lead = 0xff & textBuffer[pos]) >> 4) {
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                            ch = (char) lead;
                            pos++;
                            break;
                        case 12:
                        case 13:
                            ch = (char) ((lead & 0x1f) << 6 | 0xff & textBuffer[pos + 1] & 0x3f);
                            pos += 2;
                            break;
                        case 14:
                            ch = (char) ((lead & 0xf) << 12 | (0xff & textBuffer[pos + 1] & 0x3f) << 6
                                    | 0xff & textBuffer[pos + 2] & 0x3f);
                            pos += 3;
                            break;
                        default:
                            break;
                    }
                    chars++;
                    textChars[charBase + charIndex] = ch;
                    charIndex++;
                }
                textOffsets[first + i] = (first + i == 0 ? 0 : textOffsets[first + i - 1]) + chars;
            }
            textCount += count;
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }
}
