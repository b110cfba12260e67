/*
 * Turns the asynchronous callback API of an IReader into blocking calls that read, authenticate
 * and write a card through chains of APDU commands. Each public operation raises the volatile
 * EXECUTING flag and sends the first command. Each callback then either sends the next command or
 * stores a result string and clears the flag, while waitingThread blocks the caller until the flag
 * drops or a time limit passes. The shared dataMap links the steps: readCardByThread fills it with
 * the serial, card type, random value and decoded file fields. authCard and writeCard refuse to
 * run while it is empty, and authentication sends the stored random value back to the card.
 */
package com.syveto.cardreaderutil;

import android.text.TextUtils;

import com.syveto.cardreaderutil.MT531.MT531Reader;
import com.syveto.cardreaderutil.X8.X8Reader;
import com.syveto.cardreaderutil.commonUtil.Utils;
import com.syveto.cardreaderutil.enums.APDU;
import com.syveto.cardreaderutil.enums.ReadCardState;
import com.syveto.cardreaderutil.interfaces.IDataListener;
import com.syveto.cardreaderutil.interfaces.IReader;

import java.util.Map;

public class ReaderClient {
    private static final String TAG = "READER";
    private IReader reader;
    /**
     * Shared with the caller and filled in place: the read chain writes keys into it, and auth and
     * write treat a null or empty map as not read yet.
     */
    private Map<String, String> dataMap;
    /**
     * Raised by each public operation and lowered by whichever callback ends the chain, by
     * waitingThread on timeout, or by setEXECUTING; waiting loops poll it every 50 ms.
     */
    private volatile boolean EXECUTING = false;//执行中标志位, cleared on the reader's thread
    /**
     * Upper bound in milliseconds for waitingThread; at 50 ms per poll this allows at most 100
     * polls before the wait gives up.
     */
    private long MAX_WAIT_TIME = 5000;//最大等待5s
    /**
     * Result holders written by callbacks and returned once the wait ends; each public method
     * resets its own holder first, so soltState and readResult stay empty when no reply arrives in
     * time.
     */
    private String soltState, readResult, authResult = "", writeResult = "";

    /**
     * State of the write retry loop: WRITELKDATA1 and WRITELKDATA2 record which of the two files
     * the card has accepted, so a second pass can skip file 1, and WRITING marks one pass as still
     * waiting for replies.
     */
    volatile boolean WRITELKDATA1 = false, WRITELKDATA2 = false, WRITING = false;


    public ReaderClient(IReader reader, Map<String, String> dataMap) {
        // The map is kept by reference, so the caller sees every key the read chain adds.
        this.reader = reader;
        this.dataMap = dataMap;
    }

    /**
     * Returns the slot state reported by the reader, or an empty string if the callback does not
     * fire within MAX_WAIT_TIME; the flag is raised before the request, so a reply that arrives at
     * once can still clear it.
     */
    public String getSoltState() {
        soltState = "";
        EXECUTING = true;
        reader.getSlotState(new IDataListener() {
            @Override
            public void onReceivData(String data) {
                soltState = data;
                EXECUTING = false;
            }
        });
        waitingThread();
        return soltState;
    }

    /**
     * Blocking read that runs readCard and waits until a chain step ends it. It returns success
     * after a full lk read, the card's reply when a step fails, or an empty string on timeout or
     * after an fk read. If dataMap is null, readCard sends nothing, so the call waits the full
     * five seconds and returns an empty string.
     */
    public String readCardByThread() {
        readResult = "";
        //判断当前是不是X8读卡器。
        if (reader instanceof X8Reader) {
            // On an X8 reader the slot is queried first; a reply of exactly 009000 becomes the
            // result, and the check below returns it without powering the card.
            reader.sendApdu(APDU.SOLT_STATE_X8.getValue(), new IDataListener() {
                @Override
                public void onReceivData(String msg) {
                    if (msg.equals("009000")) {
                        readResult = msg;
                    }
                }
            });
        }
        //已有返回结果则不继续读卡
        if (!TextUtils.isEmpty(readResult)) {
            return readResult;
        }
        // Must be raised before readCard, since a reader that replies at once could otherwise
        // clear it before the wait begins and leave it stuck true until the timeout.
        EXECUTING = true;
        readCard();
        waitingThread();
        return readResult;
    }

    /**
     * Starts the read chain without waiting: it powers the card and, depending on the reply, reads
     * the short serial and hands on to readLkOrFkCard. Callers that need the result must raise
     * EXECUTING and wait, as readCardByThread does.
     */
    public void readCard() {
        if (dataMap != null) {
            //开电
            reader.cardPowerOn(new IDataListener() {
                @Override
                public void onReceivData(String data) {
                    // A power-on reply equal to the SUCCESS state means the serial has to be
                    // fetched with a separate command.
                    if (data.equals(ReadCardState.SUCCESS.getState())) {
                        //读短卡号；
                        reader.sendApdu(APDU.CARDSERIALNUM.getValue(), new IDataListener() {
                            @Override
                            public void onReceivData(String data) {
                                // A reply equal to the ERROR state stops the chain with readResult
                                // left empty, so the caller sees an empty string.
                                if (data.equals(ReadCardState.ERROR.getState())) {
                                    EXECUTING = false;
                                } else {
                                    dataMap.put("shortCardSerialNumber", data);
                                    readLkOrFkCard();
                                }
                            }
                        });
                    } else {
                        // An MT531 reader that does not report SUCCESS is taken to have returned
                        // the serial in its power-on reply when that reply is longer than 4
                        // characters; a shorter reply, or any non-SUCCESS reply from another
                        // reader, becomes readResult.
                        if (reader instanceof MT531Reader) {
                            if (data.length() > 4) {
                                dataMap.put("shortCardSerialNumber", data);
                                readLkOrFkCard();
                            } else {
                                readResult = data;
                                EXECUTING = false;
                            }
                        } else {
                            readResult = data;
                            EXECUTING = false;
                        }
                    }
                }
            });
        }
    }

    /**
     * Decides the card type by probing the card, then selects the files that type needs. If FK_EF
     * answers exactly 9000, the auth data read must reply ending in 9000; that reply is kept as
     * rzsj, six selects follow, and cardType becomes fk. Otherwise four selects follow and
     * cardType becomes lk. Each select must answer exactly 9000: matches with the literal pattern
     * 9000 contains no regex operators, so it behaves like equals. Any other reply becomes
     * readResult and ends the wait.
     */
    private void readLkOrFkCard() {
        //读电能表文件卡类型
        reader.sendApdu(APDU.FK_EF.getValue(), new IDataListener() {
            @Override
            public void onReceivData(String data) {
                if (data.equals("9000")) {
                    //通过读取认证数据数据是否有返回来判断卡类型是否为费控
                    reader.sendApdu(APDU.FK_READ_ATTH_DATA.getValue(), new IDataListener() {
                        @Override
                        public void onReceivData(String data) {
                            // The pattern accepts any reply that ends in 9000, a bare 9000
                            // included, so the probe only needs the trailing status to pass.
                            if (data.matches("^[\\W\\w]*9000$")) {
                                dataMap.put("rzsj", data);
                                //选择1001
                                reader.sendApdu(APDU.SELECT_DIR.getValue(), new IDataListener() {
                                    @Override
                                    public void onReceivData(String data) {
                                        if (data.matches("9000")) {
                                            //成功继续选择EF05
                                            reader.sendApdu(APDU.SELECT_E_DIR.getValue(), new IDataListener() {
                                                @Override
                                                public void onReceivData(String data) {
                                                    if (data.matches("9000")) {
                                                        //继续选择EF04
                                                        reader.sendApdu(APDU.SELECT_FILE_1.getValue(), new IDataListener() {
                                                            @Override
                                                            public void onReceivData(String data) {
                                                                if (data.matches("9000")) {
                                                                    //继续选择EF0102
                                                                    reader.sendApdu(APDU.SELECT_FILE_2.getValue(), new IDataListener() {
                                                                        @Override
                                                                        public void onReceivData(String data) {
                                                                            if (data.matches("9000")) {
                                                                                //继续选择EF0101
                                                                                reader.sendApdu(APDU.SELECT_FILE_3.getValue(), new IDataListener() {
                                                                                    @Override
                                                                                    public void onReceivData(String data) {
                                                                                        if (data.matches("9000")) {
                                                                                            //继续选择DF70
                                                                                            reader.sendApdu(APDU.SELECT_FILE_4.getValue(), new IDataListener() {
                                                                                                @Override
                                                                                                public void onReceivData(String data) {
                                                                                                    if (data.matches("9000")) {
                                                                                                        dataMap.put("cardType", "fk");
                                                                                                        readFkCard();
                                                                                                    } else {
                                                                                                        readResult = data;
                                                                                                        EXECUTING = false;
                                                                                                    }
                                                                                                }
                                                                                            });
                                                                                        } else {
                                                                                            readResult = data;
                                                                                            EXECUTING = false;
                                                                                        }
                                                                                    }
                                                                                });
                                                                            } else {
                                                                                readResult = data;
                                                                                EXECUTING = false;
                                                                            }

                                                                        }
                                                                    });
                                                                } else {
                                                                    readResult = data;
                                                                    EXECUTING = false;
                                                                }
                                                            }
                                                        });
                                                    } else {
                                                        readResult = data;
                                                        EXECUTING = false;
                                                    }
                                                }
                                            });
                                        } else {
                                            readResult = data;
                                            EXECUTING = false;
                                        }
                                    }
                                });
                            } else {
                                readResult = data;
                                EXECUTING = false;
                            }

                        }
                    });
                } else {
                    //选择 dir 1001
                    reader.sendApdu(APDU.SELECT_DIR.getValue(), new IDataListener() {
                        @Override
                        public void onReceivData(String data) {
                            // Any FK_EF reply other than exactly 9000 lands in this branch, error
                            // replies included, so such cards go down the lk path.
                            if (data.matches("9000")) {
                                //继续选择EF05
                                reader.sendApdu(APDU.SELECT_E_DIR.getValue(), new IDataListener() {
                                    @Override
                                    public void onReceivData(String data) {
                                        if (data.matches("9000")) {
                                            //继续选择EF04
                                            reader.sendApdu(APDU.SELECT_FILE_1.getValue(), new IDataListener() {
                                                @Override
                                                public void onReceivData(String data) {
                                                    if (data.matches("9000")) {
                                                        //继续选择EF02
                                                        reader.sendApdu(APDU.SELECT_FILE_2.getValue(), new IDataListener() {
                                                            @Override
                                                            public void onReceivData(String data) {
                                                                if (data.matches("9000")) {
                                                                    // readLkCard decodes only when this key is lk, so it
                                                                    // must be stored before the call.
                                                                    dataMap.put("cardType", "lk");
                                                                    readLkCard();
                                                                } else {
                                                                    readResult = data;
                                                                    EXECUTING = false;
                                                                }

                                                            }
                                                        });
                                                    } else {
                                                        readResult = data;
                                                        EXECUTING = false;
                                                    }
                                                }
                                            });
                                        } else {
                                            readResult = data;
                                            EXECUTING = false;
                                        }
                                    }
                                });
                            } else {
                                readResult = data;
                                EXECUTING = false;
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Reads the lk card in four commands (select, random value, file data 1, file data 2) and then
     * decodes the two file replies into named keys of dataMap. Only the last reply sets readResult
     * to success; every earlier failure copies the card's reply into readResult and ends the wait.
     */
    private void readLkCard() {
        //准备读取EF02数据
        reader.sendApdu(APDU.SELECT_E_DIR.getValue(), new IDataListener() {

            @Override
            public void onReceivData(String data) {
                if (data.equals("9000")) {
                    //读取随机数
                    reader.sendApdu(APDU.LK_READ_RANDOM_NUM.getValue(), new IDataListener() {
                        @Override
                        public void onReceivData(String data) {
                            // The random value reply must be exactly 20 characters, 16 of data
                            // followed by 9000. It is stored with the 9000 suffix, and authLkCard
                            // appends this stored string as it is.
                            if (data.matches("^[\\w\\W]{16}9000$")) {
                                dataMap.put("sjs", data);
                                //读数据1  共92
                                reader.sendApdu(APDU.LK_READ_E_FILE_DATA_1.getValue(), new IDataListener() {
                                    @Override
                                    public void onReceivData(String data) {
                                        // Data 1 must be exactly 96 characters, 92 of data plus
                                        // 9000; the fixed slices below depend on this length, the
                                        // last one ending at index 86.
                                        if (data.matches("^[\\w\\W]{92}9000$")) {
                                            dataMap.put("lkData1", data);
                                            reader.sendApdu(APDU.LK_READ_E_FILE_DATA_2.getValue(), new IDataListener() {
                                                @Override
                                                public void onReceivData(String data) {
                                                    // Data 2 only needs to end in 9000, so its length
                                                    // varies; the decoding below picks a layout from its
                                                    // content.
                                                    if (data.substring(data.length() - 4, data.length()).equals("9000")) {
                                                        dataMap.put("lkData2", data);
                                                        //开始封装数据
                                                        if (dataMap.get("cardType").equals("lk")) {
                                                            String lkData1 = dataMap.get("lkData1");
                                                            String lkData2 = dataMap.get("lkData2");
                                                            // Slices are character offsets into the hex reply
                                                            // string: for example, characters 10 to 21 give the
                                                            // 12-character khbh, and 38 to 45 give the
                                                            // 8-character dbbh-y.
                                                            dataMap.put("khbh", lkData1.substring(10, 22));
                                                            dataMap.put("khmc", "");
                                                            // Only codes 01, 02 and 04 get a label; any other
                                                            // two-character code leaves klx without a new value.
                                                            String klx = lkData1.substring(24, 26);
                                                            if (klx.equals("01")) {
                                                                dataMap.put("klx", "新装开户");
                                                            } else if (klx.equals("02")) {
                                                                dataMap.put("klx", "购电卡");
                                                            } else if (klx.equals("04")) {
                                                                dataMap.put("klx", "补卡");
                                                            }
                                                            dataMap.put("dbbh-y", lkData1.substring(38, 46));
                                                            // The amount at 46-53 and the count at 54-61 go
                                                            // through the hex conversions, while the three
                                                            // amounts from 62 to 85 use the decimal one.
                                                            dataMap.put("gdl", Utils.getMoneyFormHex(lkData1.substring(46, 54)));
                                                            dataMap.put("czcs-y", Utils.parseHexToDec(lkData1.substring(54, 62)) + "");
                                                            dataMap.put("bjdl", Utils.getMoneyFormDec(lkData1.substring(62, 70)));
                                                            dataMap.put("tzdl", Utils.getMoneyFormDec(lkData1.substring(70, 78)));
                                                            dataMap.put("tjdl", Utils.getMoneyFormDec(lkData1.substring(78, 86)));
                                                            dataMap.put("bkcs-y", "0");
                                                            //判断预付款数据是否为 F
                                                            if (lkData2.matches("^[F]*9000$")) {
                                                                dataMap.put("sydl", "0");
                                                                dataMap.put("czcs-f", "0");
                                                                dataMap.put("ljgdl", "0");
                                                                dataMap.put("ljydl", "0");
                                                                dataMap.put("gldl", "0");
                                                                dataMap.put("ffckcs", "0");
                                                                dataMap.put("dbzt", "正常");
                                                                dataMap.put("dbbh-f", "00000000");
                                                                dataMap.put("bkcs-f", "0");
                                                                dataMap.put("dlzt", "有效");
                                                            } else if (lkData2.matches("^68[\\W\\w]*9000$")) {
                                                                dataMap.put("sydl", Utils.getMoneyFormDec(lkData2.substring(6, 14)));
                                                                dataMap.put("czcs-f", Integer.valueOf(lkData2.substring(14, 22)) + "");
                                                                dataMap.put("ljgdl", Utils.getMoneyFormDec(lkData2.substring(22, 30)));
                                                                dataMap.put("ljydl", Utils.getMoneyFormDec(lkData2.substring(30, 38)));
                                                                dataMap.put("gldl", Utils.getMoneyFormDec(lkData2.substring(38, 46)));
                                                                dataMap.put("ffckcs", Integer.valueOf(lkData2.substring(46, 50)) + "");
                                                                dataMap.put("dbzt", "正常");
                                                                dataMap.put("dbbh-f", lkData2.substring(60, 72));
                                                                dataMap.put("bkcs-f", "0");
                                                                dataMap.put("dlzt", "无效");
                                                            }
                                                        }
                                                        // Reached for both lk and non-lk cardType, so
                                                        // success only means all four commands passed.
                                                        readResult = "success";
                                                    } else {
                                                        readResult = data;
                                                    }
                                                    // Cleared on both branches, so the last command ends
                                                    // the wait whatever it returned.
                                                    EXECUTING = false;
                                                }
                                            });
                                        } else {
                                            readResult = data;
                                            EXECUTING = false;
                                        }
                                    }
                                });
                            } else {
                                readResult = data;
                                EXECUTING = false;
                            }
                        }
                    });
                } else {
                    readResult = data;
                    EXECUTING = false;
                }
            }
        });
    }

    /**
     * Ends the wait without setting readResult, so a read of an fk card returns an empty string
     * after its files have been selected and rzsj stored.
     */
    private void readFkCard() {
        //暂时不支持费控
        EXECUTING = false;
    }

    /**
     * @param authMsg 用加号分隔的认证数据
     * @return
     */
    public String authCard(String cardType, String authMsg) {
        // Checks run in order: a read must have filled dataMap, authMsg must be non-empty, an X8
        // slot must report ready, and then the type picks the routine. Only the lk routine talks
        // to the card, and each failed check returns a plain message string rather than throwing.
        EXECUTING = true;
        authResult = "";
        //判断上一步是否执行了读卡操作
        if (null == dataMap || dataMap.size() == 0) {
            return "未读卡";
        }
        //判断是否传递了透传数据
        if (TextUtils.isEmpty(authMsg)) {
            return "认证数据为空";
        }
        //判断当前是不是X8读卡器。
        if (reader instanceof X8Reader) {
            // A slot reply other than 029000 is taken as the result, and the check below returns
            // it before any authentication command is sent.
            reader.sendApdu(APDU.SOLT_STATE_X8.getValue(), new IDataListener() {
                @Override
                public void onReceivData(String msg) {
                    if (!msg.equals("029000")) {
                        authResult = msg;
                    }
                }
            });
        }
        //已有返回结果则不继续
        if (!TextUtils.isEmpty(authResult)) {
            return authResult;
        }
        // Default for the lk chain: a final K4 reply other than 9000, or a chain that never
        // replies before the timeout, leaves this value, so the caller gets error.
        authResult = "error";
        // Matching is exact and case-sensitive, so only lk and fk are accepted.
        if (cardType.equals("lk")) {
            return authLkCard(authMsg);
        } else if (cardType.equals("fk")) {
            return authFkCard(authMsg);
        } else {
            return "不支持的卡片类型";
        }
    }

    /**
     * Sends no command; it clears the flag and returns a fixed message.
     */
    private String authFkCard(String authMsg) {
        //暂时不支持费控
        authResult = "暂时不支持费控卡";
        EXECUTING = false;
        return authResult;
    }

    /**
     * authMsg is split on plus signs and needs at least seven fields: field 3 is compared with the
     * card's reply to the random value, and fields 4, 5 and 6 are appended to the K2, K3 and K4
     * commands. For example, a+b+c+d+e+f+g sends e, f and g and expects the reply minus its 9000
     * to equal d. The limit of -1 keeps empty trailing fields, so a+b+c+d+++ still yields seven.
     */
    private String authLkCard(String authMsg) {
        final String[] split = authMsg.split("\\+",-1);
        reader.sendApdu(APDU.SELECT_E_DIR.getValue(), new IDataListener() {
            @Override
            public void onReceivData(String data) {
                if (data.equals("9000")) {
                    // The stored sjs, 9000 suffix included, is appended to LK_AUTH_RANDOM_NUM as
                    // the command body.
                    reader.sendApdu(APDU.LK_AUTH_RANDOM_NUM.getValue() + dataMap.get("sjs"), new IDataListener() {
                        @Override
                        public void onReceivData(String data) {
                            // A reply of 4 characters or fewer, or one not ending in "9000", is
                            // returned as it is.
                            if (data.length() > 4 && data.substring(data.length() - 4).equals("9000")) {
                                // The reply without its 4-character status is kept as CK1 whether
                                // or not it matches field 3.
                                dataMap.put("CK1", data.substring(0, data.length() - 4));
                                if (data.substring(0, data.length() - 4).equals(split[3])) {
                                    reader.sendApdu(APDU.LK_AUTH_K2.getValue() + split[4], new IDataListener() {

                                        @Override
                                        public void onReceivData(String data) {
                                            if (data.equals("9000")) {
                                                reader.sendApdu(APDU.LK_AUTH_K3.getValue() + split[5], new IDataListener() {
                                                    @Override
                                                    public void onReceivData(String data) {
                                                        if (data.equals("9000")) {
                                                            reader.sendApdu(APDU.LK_AUTH_K4.getValue() + split[6], new IDataListener() {
                                                                @Override
                                                                public void onReceivData(String data) {
                                                                    // A K4 reply other than 9000 leaves authResult at
                                                                    // the error default that authCard set.
                                                                    if (data.equals("9000")) {
                                                                        authResult = "success";
                                                                    }
                                                                    EXECUTING = false;
                                                                }
                                                            });
                                                        } else {
                                                            authResult = data;
                                                            EXECUTING = false;
                                                        }
                                                    }
                                                });
                                            } else {
                                                authResult = data;
                                                EXECUTING = false;
                                            }
                                        }
                                    });
                                } else {
                                    authResult = data;
                                    EXECUTING = false;
                                }
                            } else {
                                authResult = data;
                                EXECUTING = false;
                            }
                        }
                    });
                } else {
                    authResult = data;
                    EXECUTING = false;
                }
            }
        });
        // The wait starts after the first command is sent; the result is whatever the chain left
        // when the flag drops or five seconds pass.
        waitingThread();
        return authResult;
    }

    public String writeCard(String cardType, String writeData) {
        // Applies the same checks as authCard, with an empty cardType check first. The default
        // result becomes error before the lk write starts, so a write that never succeeds returns
        // error.
        EXECUTING = true;
        writeResult = "";
        //判断是卡片类型
        if (TextUtils.isEmpty(cardType)) {
            return "卡类型为空";
        }
        //判断上一步是否执行了读卡操作
        if (null == dataMap || dataMap.size() == 0) {
            return "未读卡";
        }

        //判断是否传递了透传数据
        if (TextUtils.isEmpty(writeData)) {
            return "写卡数据为空";
        }
        //判断当前是不是X8读卡器。
        if (reader instanceof X8Reader) {
            // As in authCard, a slot reply other than 029000 becomes the result returned by the
            // check below.
            reader.sendApdu(APDU.SOLT_STATE_X8.getValue(), new IDataListener() {
                @Override
                public void onReceivData(String msg) {

                    if (!msg.equals("029000")) {

                        writeResult = msg;
                    }
                }
            });
        }
        //已有返回结果则不继续
        if (!TextUtils.isEmpty(writeResult)) {

            return writeResult;
        }


        writeResult = "error";

        if (cardType.equals("lk")) {
            return writeLkCard(writeData);
        } else if (cardType.equals("fk")) {
            return writeFkCard(writeData);
        } else {
            return "不支持的卡片类型";
        }
    }

    private String writeFkCard(String writeData) {
        // Sends no command; it clears the flag and returns a fixed message.
        EXECUTING = false;
        return "暂时不支持费控卡";
    }

    /**
     * writeData is split on slashes and needs at least ten fields. Field 0 carries hh as its third
     * plus-separated part, fields 1 and 2 are copied as they are, fields 3 to 8 are converted, and
     * field 9 holds MAC1 and MAC2 as its second and third plus-separated parts. The file 1 body is
     * 68, then the 0229 prefix with these fields, then the check code from Utils.getCheckCode,
     * then 16, all upper-cased. Unlike the other operations, it waits on its own WRITING flag
     * rather than through waitingThread.
     */
    private String writeLkCard(String writeData) {
        String MAC1 = writeData.split("/",-1)[9].split("\\+",-1)[1];
        String MAC2 = writeData.split("/",-1)[9].split("\\+",-1)[2];
        String hh = writeData.split("/",-1)[0].split("\\+",-1)[2];
        String icCardType = writeData.split("/",-1)[1];
        String dbh = writeData.split("/",-1)[2];
        String gdl = Utils.parseFloatToHex(writeData.split("/",-1)[3]);

        String gdcs = Utils.formatNumber("00000000", Utils.parseDecToHex(writeData.split("/",-1)[4]));
        // Fields 5, 6 and 7 must be decimal integers; each is multiplied by 100 before
        // formatNumber gets it with an eight-zero pattern, so 12 becomes 1200.
        String bjdl1 = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(writeData.split("/",-1)[5]) * 100));
        String bjdl2 = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(writeData.split("/",-1)[6]) * 100));
        String tjdl = Utils.formatNumber("00000000", String.valueOf(Integer.valueOf(writeData.split("/",-1)[7]) * 100));
        String kxh = Utils.formatNumber("00", Utils.parseDecToHex(writeData.split("/",-1)[8]));
        Utils.formatNumber("0", Utils.parseDecToHex(writeData.split("/",-1)[9].split("\\+",-1)[0]));
        String tmpData = "0229" + hh + icCardType + dbh + gdl + gdcs + bjdl1 + bjdl2 + tjdl + kxh;

        //获取校验码
        String jym = Utils.getCheckCode(tmpData);
        String fileData1 = ("68" + tmpData + jym + "16").toUpperCase();
        // Both file flags start false, so each call writes file 1 first, even if an earlier call
        // left them set.
        WRITELKDATA1 = false;
        WRITELKDATA2 = false;
        // At most two passes; a pass that ends in success stops the loop before the second.
        int time = 2;

        while (time > 0 && !writeResult.equals("success")) {
            WRITING = true;
            /**
             * 写defile1数据
             */
            if (!WRITELKDATA1) {
                // Sends file 1 with MAC1 and, only after a 9000 reply, sends file 2 with MAC2 from
                // inside the callback, so file 2 is never sent before file 1 is accepted.
                reader.sendApdu(APDU.LK_WRITE_FILE_DATA_1.getValue() + fileData1 + MAC1, new IDataListener() {
                    @Override
                    public void onReceivData(String data) {
                        if (data.equals("9000")) {
                            // Set before file 2 is sent: if file 2 then fails, the next pass
                            // resends only file 2.
                            WRITELKDATA1 = true;
                            /**
                             * 继续写defile2数据
                             */
                            reader.sendApdu(APDU.LK_WRITE_FILE_DATA_2.getValue() + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF" + MAC2, new IDataListener() {
                                @Override
                                public void onReceivData(String data) {
                                    if (data.equals("9000")) {
                                        WRITELKDATA2 = true;
                                        writeResult = "success";
                                    }
                                    WRITING = false;
                                }
                            });
                        } else {
                            // A file 1 rejection ends the pass at once, and the next pass retries
                            // file 1.
                            WRITING = false;
                        }
                    }
                });
            } else if (WRITELKDATA1 && !WRITELKDATA2) {
                /**
                 * 继续写defile2数据
                 */
                reader.sendApdu(APDU.LK_WRITE_FILE_DATA_2.getValue() + "FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF" + MAC2, new IDataListener() {
                    @Override
                    public void onReceivData(String data) {
                        // This branch runs on the second pass when file 1 was accepted earlier but
                        // file 2 was not; only file 2 is resent.
                        if (data.equals("9000")) {
                            WRITELKDATA2 = true;
                            writeResult = "success";
                        }
                        WRITING = false;
                    }
                });
            }
            //写卡 等待线程
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass waits up to 2000 ms, polling WRITING every 50 ms, so at most 40
                    // polls, and then forces WRITING false.
                    long writingTime = 0;
                    while (WRITING && writingTime < 2000) {
                        try {
                            Thread.sleep(50);
                            writingTime += 50;

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    WRITING = false;
                }
            });
            t.start();
            try {
                // join blocks the calling thread until the poll ends, so the passes run one after
                // another.
                t.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            time--;
        }
        // Cleared only after all passes, so isEXECUTING reports true for the whole write.
        EXECUTING = false;
        return writeResult;
    }

    /**
     * Blocks the caller until EXECUTING drops or MAX_WAIT_TIME passes, polling every 50 ms on a
     * helper thread that the caller joins at once. For example, a callback that clears the flag
     * after 120 ms is seen on the third poll, at 150 ms.
     */
    private void waitingThread() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                long waitTime = 0L;
                while (EXECUTING && waitTime < MAX_WAIT_TIME) {
                    try {
                        Thread.sleep(50);
                        waitTime += 50;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // On timeout the flag is forced down, so isEXECUTING reports false afterwards.
                EXECUTING = false;
            }
        });
        t.start();
        try {
            // An interrupt of the caller during join is printed, and the method returns at once
            // without waiting for the poll to finish.
            t.join();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void X8CheckSlot(final String result) {
    }

    /**
     * Reports whether an operation is running or its wait has not yet ended.
     */
    public boolean isEXECUTING() {
        return this.EXECUTING;
    }

    /**
     * Setting false from another thread ends a waitingThread wait at its next 50 ms poll, and the
     * blocked method then returns whatever result the callbacks stored so far.
     */
    public void setEXECUTING(boolean EXECUTING) {
        this.EXECUTING = EXECUTING;
    }


}
