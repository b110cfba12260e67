/*
 * Drives a card reader and keypad terminal through a BaseReader: each public method builds a
 * command packet, sends it with reader.transCommand, and turns the reply into an ErrorCode
 * constant, copying any data into a ByteResult. A non-negative transCommand result is taken as the
 * reply length; a negative one is passed back to the caller unchanged. A reply counts as success
 * only when its last two bytes are 0x90 0x00, and the payload is everything before them. Every
 * call reuses the shared response field and the timeout, and the key-install commands share
 * sessionKey, so command 0 of icInstallKbKey must succeed before commands 1 or 2.
 */
package com.alrilor.x8.hangzhou.citizencard;

import android.content.Context;

import com.alrilor.x8.ble.lib.BaseReader;
import com.alrilor.x8.ble.lib.ByteResult;
import com.alrilor.x8.ble.lib.JniTool;
import com.alrilor.x8.ble.lib.util.HexDump;
import com.alrilor.x8.ble.lib.util.HexUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 
 * 杭州市民卡读卡
 * 
 */
public class CardReader extends ErrorCode implements ICardReader {

	/**
	 * Every command goes through this one BaseReader, which is created in the constructor;
	 * openWithAddress must connect it before any transCommand call can get a reply.
	 */
	private BaseReader reader = null;

	/**
	 * 读卡器接收数据超时时长 单位：ms
	 */
	private long timeout = 5000;

	// 寻卡命令
	byte[] selectCommand = new byte[] {(byte) 0xFF, 0x70, 0x04, 0x00, 0x02, 0x00, 0x02};
	
	// CPU卡上电命令
	byte[] powerOnCommand = new byte[] {(byte) 0xFF, 0x70, 0x02, 0x00, 0x02, 0x00, 0x02};
	
	// CPU卡下电命令
	byte[] powerOffCommand = new byte[] {(byte) 0xFF, 0x70, 0x03, 0x00, 0x02, 0x00, 0x02};
	
	// 响应数据
	private byte[] response = null;
	
	// 通讯包大小
	private int bufferSize = 512;
	
	// 会话密钥
	private byte[] sessionKey = null;

	/**
	 * Only creates the BaseReader for the context; no connection is made until openWithAddress is
	 * called.
	 */
	public CardReader(Context context) {
		this.reader = new BaseReader(context);
	}

	/**
	 * Returns a fixed string; nothing is read from the device.
	 */
	public static String GetBLELibVersion() {
		return "V0001";
	}

	/**
	 * 按键码转字符串
	 * 
	 * @param b
	 * @return
	 */
	private String decodeKeyBytes(byte[] b) {
		// Maps each keypad code byte to its label and drops any unknown code, so the text can be
		// shorter than the input. For example, bytes 0x31 0x32 0x75 give "12Confirm ".
		String str = "";

		for (int i = 0; i < b.length; i++) {
			if ((b[i] & 0xFF) == 0x30) {
				str += "0";
			} else if ((b[i] & 0xFF) == 0x31) {
				str += "1";
			} else if ((b[i] & 0xFF) == 0x32) {
				str += "2";
			} else if ((b[i] & 0xFF) == 0x33) {
				str += "3";
			} else if ((b[i] & 0xFF) == 0x34) {
				str += "4";
			} else if ((b[i] & 0xFF) == 0x35) {
				str += "5";
			} else if ((b[i] & 0xFF) == 0x36) {
				str += "6";
			} else if ((b[i] & 0xFF) == 0x37) {
				str += "7";
			} else if ((b[i] & 0xFF) == 0x38) {
				str += "8";
			} else if ((b[i] & 0xFF) == 0x39) {
				str += "9";
			} else if ((b[i] & 0xFF) == 0x70) {
				str += "Clear";
			} else if ((b[i] & 0xFF) == 0x71) {
				str += "Function";
			} else if ((b[i] & 0xFF) == 0x72) {
				str += "Cancel ";
			} else if ((b[i] & 0xFF) == 0x73) {
				str += "Power";
			} else if ((b[i] & 0xFF) == 0x74) {
				str += ".";
			} else if ((b[i] & 0xFF) == 0x75) {
				str += "Confirm ";
			}
		}

		return str;
	}

	/**
	 * int转byte[4]
	 * 
	 * @param i
	 * @return
	 */
	public static byte[] intToBytes(int i) {
		// Big-endian split: the most significant byte comes first. For example, 300 (0x0000012C)
		// gives 00 00 01 2C. icReadDevice and icWriteDevice use it for their address and length
		// fields.
		byte[] target = new byte[4];
		target[0] = (byte) (i >> 24 & 0xFF);
		target[1] = (byte) (i >> 16 & 0xFF);
		target[2] = (byte) (i >> 8 & 0xFF);
		target[3] = (byte) (i & 0xFF);
		return target;
	}

	/**
	 * Closes the underlying BaseReader; after this, isOpened reports whatever the reader reports.
	 */
	@Override
	public void close() {
		reader.close();
	}

	/**
	 * The caller gives seconds, and BaseReader gets milliseconds, so 3 becomes 3000.
	 */
	@Override
	public String getBatteryLevel(int timeout) {
		return reader.getBatteryLevel(timeout * 1000);
	}

	@Override
	public int icAuthentication(byte keyMode, byte sector) {

		// Byte 7 is the block number sector * 4, the first block of that sector; for example,
		// sector 3 gives block 12. The cast keeps only the low byte, so sectors from 64 up wrap.
		// Byte 8 is filled in below from keyMode.
		final byte[] authCmd = new byte[] {(byte) 0xFF, (byte) 0x86, 0x00, 0x00, 0x05, 0x01, 0x00,
				(byte) (sector * 4), 0x00, 0x00};
		
		// Only keyMode 4 selects Key B; 0 and every other value fall back to Key A.
		if (keyMode == 0) {
			authCmd[8] = 0x60; // Key A
		} else if (keyMode == 4) {
			authCmd[8] = 0x61; // Key B
		} else {
			authCmd[8] = 0x60;// default use Key A
		}
		
		response = new byte[bufferSize];
		// The first reply byte gives the card type: 0 means no card, 1 means a CPU card and 2
		// means an M1 card. A CPU card must be powered on before the authenticate packet is sent,
		// while an M1 card gets the authenticate packet directly.
		int ret = reader.transCommand(selectCommand, selectCommand.length, response, timeout);
		if (ret >= 0) {
			// 解析协议
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
				if (response[0] == 0) {
					// 未发现卡
					return ERROR_NOCARD;
				} else if (response[0] == 1) { // CPU卡
					response = new byte[bufferSize];
					ret = reader.transCommand(powerOnCommand, powerOnCommand.length, response, timeout);
					if (ret >= 0) {
						if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
							response = new byte[bufferSize];
							ret = reader.transCommand(authCmd, authCmd.length, response, timeout);
							if (ret >= 0) {
								if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) { // 认证成功
									return OP_OK;
								} else { // 认证过程失败
									return ERROR_OP;
								}
							} else {
								return ret;
							}

						} else {
							return ERROR_OP;
						}
					} else { // 卡上电失败
						return ret;
					}
				} else if(response[0] == 2){ // M1卡
					// 认证过程
					response = new byte[bufferSize];
					ret = reader.transCommand(authCmd, authCmd.length, response, timeout);
					if (ret >= 0) {
						if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) { // 认证成功
							return OP_OK;
						} else { // 认证过程失败
							return ERROR_OP;
						}
					} else {
						return ret;
					}
				}
				// Reached when the search succeeds but reports a card type other than 0, 1 or 2;
				// no authenticate packet is sent, yet OP_OK is returned.
				return OP_OK;
			} else { // 寻卡失败
				return ERROR_OP;
			}
		} else {
			return ret;
		}

	}

	@Override
	public int icBeep(long timer) {
		// Byte 8 holds the beep length in units of 250 ms and is set below.
		final byte[] beepCmd = new byte[] {(byte) 0xFF, 0x70, 0x00, 0x00, 0x04, (byte) 0xFD, (byte) 0xFE, 0x00, 0x00};
		// 计算延时时长
		int i = (int)timer / 250;
		if(i == 0){
			i++;
		}
		beepCmd[8] = (byte) i;

		response = new byte[bufferSize];
		int ret = reader.transCommand(beepCmd, beepCmd.length, response, timeout);
		if (ret >= 0) {
			// 解析协议
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
				return OP_OK;
			} else {
				return ERROR_OP;
			}
		}
		
		return ret;
	}

	@Override
	public int icCardInfo(byte type, ByteResult byteResult) {
		// Only type 0 or 1 with a non-null byteResult is processed; anything else returns this
		// invalid-parameter code without touching the reader.
		int ret = ORDER_EXCHANGE_INVALID_PARAM;
		if (byteResult != null) {
			if ((type & 0xFF) == 1 || (type & 0xFF) == 0) {
				// Packet sent to the found card to fetch its identification data (the ATS for a
				// CPU card); its reply payload becomes byteResult.byteArr.
				byte[] b = new byte[] {(byte) 0xFF, 0x70, 0x06, 0x01, 0x01};

				response = new byte[bufferSize];
				ret = reader.transCommand(selectCommand, selectCommand.length, response, timeout);
				if (ret >= 0) {
					// 解析协议
					if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {

						if (response[0] == 0) {
							// 未发现卡
							return ERROR_NOCARD;
						} else if (response[0] == 1) { // CPU卡
							// Type 0 handles only M1 cards, so a CPU card is reported as
							// ERROR_NOCARD even though a card is present.
							if ((type & 0xFF) == 0) {
								return ERROR_NOCARD; // 参数为0时不处理CPU卡
							}

							if ((type & 0xFF) == 1) {
								response = new byte[bufferSize];
								ret = reader.transCommand(powerOnCommand, powerOnCommand.length, response, timeout);
								if (ret >= 0) {
									if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {

										response = new byte[bufferSize];
										ret = reader.transCommand(b, b.length, response, timeout);
										if (ret >= 0) {
											if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
												// 拷贝ATS
												byteResult.byteArr = new byte[ret - 2];
												System.arraycopy(response, 0, byteResult.byteArr, 0, ret - 2);
												ret = OP_OK;
											} else {
												ret = ERROR_OP;
											}

										}
									} else {
										ret = ERROR_OP;
									}
								} // 卡上电失败时返回错误码
								return ret;
							}
						} else if (response[0] == 2) { // M1卡

							response = new byte[bufferSize];
							ret = reader.transCommand(b, b.length, response, timeout);
							if (ret >= 0) {
								// 解析协议
								if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {

									byteResult.byteArr = new byte[ret - 2];
									System.arraycopy(response, 0, byteResult.byteArr, 0, ret - 2);
									ret = OP_OK;
								} else {
									ret = ERROR_OP;
								}
							}
							return ret;
						}
						// Reached when the search succeeds with a card type other than 0, 1 or 2:
						// OP_OK is returned and byteResult is left as it was.
						ret = OP_OK;
					} else {
						ret = ERROR_OP;
					}
				}
			}
		}
		return ret;
	}

	@Override
	public int icCpuCardAPDU(byte[] apduCmd, ByteResult byteResult) {
		// Any APDU is passed through as is; the reply is not checked for 0x90 0x00.
		int ret = ORDER_EXCHANGE_INVALID_PARAM;
		if (apduCmd != null && apduCmd.length != 0 && byteResult != null) {
			// 发送APDU指令
			response = new byte[bufferSize];
			ret = reader.transCommand(apduCmd, apduCmd.length, response, timeout);
			if (ret >= 0) {
				// The whole reply, status bytes included, is copied, so the caller must check the
				// last two bytes itself.
				byteResult.byteArr = new byte[ret];
				System.arraycopy(response, 0, byteResult.byteArr, 0, ret);
				ret = OP_OK;
			}
		}

		return ret;
	}

	@Override
	public int icCpuCardPowerOff() {

		// Uses the shared powerOffCommand and checks only the status word; nothing is returned to
		// the caller except the code.
		response = new byte[bufferSize];
		int ret = reader.transCommand(powerOffCommand, powerOffCommand.length, response, timeout);
		if (ret >= 0) {
			// 解析协议
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
				return OP_OK;
			} else {
				return ERROR_OP;
			}
		} else {
			return ret;
		}
	}

	@Override
	public int icCpuCardPowerOn(ByteResult byteResult) {
		// byteResult is not checked for null here, unlike most other methods; on success it gets
		// the reply payload (the ATR).
		response = new byte[bufferSize];
		int ret = reader.transCommand(powerOnCommand, powerOnCommand.length, response, timeout);
		if (ret >= 0) {
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
				// 拷贝ATR
				byteResult.byteArr = new byte[ret - 2];
				System.arraycopy(response, 0, byteResult.byteArr, 0, ret - 2);
				ret = OP_OK;
			} else {
				ret = ERROR_OP;
			}
		}
		return ret;
	}

	@Override
	public int icCreatMacData(byte[] bytes, ByteResult byteResult) {
		int ret = ORDER_EXCHANGE_INVALID_PARAM;
		if (bytes != null && bytes.length != 0 && byteResult != null) {
			// Lc (byte 4) counts the 0x07 tag byte, the length byte and the data. For example, 8
			// data bytes give Lc 10 and a 15-byte packet. Both length bytes are byte casts, so the
			// data must stay well under 256 bytes.
			byte[] c = new byte[] {(byte) 0xFF, 0x70, 0x08, 0x00, (byte) (bytes.length + 2), 0x07,
					(byte) (bytes.length)};
			byte[] temp = new byte[c.length + bytes.length];
			System.arraycopy(c, 0, temp, 0, c.length);
			System.arraycopy(bytes, 0, temp, c.length, bytes.length);
			response = new byte[bufferSize];
			ret = reader.transCommand(temp, temp.length, response, timeout);
			if (ret >= 0) {
				if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
					byteResult.byteArr = new byte[ret - 2];
					System.arraycopy(response, 0, byteResult.byteArr, 0, ret - 2);
					// The raw payload is replaced by the bytes of its HexDump.toHexString text, so
					// the caller gets text rather than binary.
					byteResult.byteArr = HexDump.toHexString(byteResult.byteArr).getBytes();
					ret = OP_OK;
				} else {
					ret = ERROR_OP;
				}
			}
		}
		return ret;
	}

	@Override
	public int icDispInfo(byte mod, byte sop, String buf) {
		int ret = OP_OK;
		// The text plus the start position sop must fit 16 columns; otherwise nothing is sent and
		// the invalid-parameter code is returned.
		if ((buf.length() + sop) <= 16) {
			byte[] b = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF2, 0x01};

			char[] temp = buf.toCharArray();
			String str = "";
			for (int i = 0; i < temp.length; i++) {
				// Each char's code point is written as HexUtil.toHex with width 4. If that gives
				// four hex digits, "AB" turns into eight digits, and the appended "0000" adds a
				// two-byte terminator, so c is 6 bytes.
				str += HexUtil.toHex(buf.codePointAt(i), 4);
			}
			str += "0000";
			byte[] c = HexDump.hexStringToByteArray(str);
			// Layout: four header bytes, Lc, mod, sop, two zero bytes, then the encoded text. Lc
			// counts the four parameter bytes after it plus c, so a 6-byte c gives Lc 10 and a
			// 15-byte packet.
			byte[] data = new byte[9 + c.length];
			System.arraycopy(b, 0, data, 0, b.length);
			data[4] = (byte) (4 + c.length);
			data[5] = mod;
			data[6] = sop;
			data[7] = 0;
			data[8] = 0;
			System.arraycopy(c, 0, data, 9, c.length);
			// 调用透传命令
			response = new byte[bufferSize];
			ret = reader.transCommand(data, data.length, response, timeout);
			if (ret >= 0) {
				// 解析协议
				if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
					ret = OP_OK;
				} else {
					ret = ERROR_OP;
				}
			}
		} else {
			ret = ORDER_EXCHANGE_INVALID_PARAM;
		}

		return ret;
	}

	@Override
	public int icGetEnPass(byte keyTimeout, byte[] bytes, ByteResult byteResult) {
		int ret = ORDER_EXCHANGE_INVALID_PARAM;
		if (bytes != null && bytes.length != 0 && byteResult != null) {
			// Header of 13 bytes. Byte 4 is Lc, byte 11 receives keyTimeout and byte 12 the data
			// length, and the data follows at offset 13.
			byte[] b = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF3, 0x00, 0x00, 0x06, 0x00, 0x01, 0x01, 0x04, 0x0C, 0x3C,
					0x00};

			b[11] = keyTimeout;
			b[12] = (byte) bytes.length;
			// Lc covers the 8 bytes from offset 5 to 12 plus the data. For example, 8 data bytes
			// give Lc 16 and a 21-byte packet.
			b[4] = (byte) (bytes.length + 8);

			byte[] temp = new byte[b.length + bytes.length];
			System.arraycopy(b, 0, temp, 0, b.length);
			System.arraycopy(bytes, 0, temp, b.length, bytes.length);

			response = new byte[bufferSize];
			// The wait is exactly keyTimeout seconds, with no extra margin, unlike icGetInputPass.
			// A keyTimeout of 0 or a negative value gives a non-positive wait.
			ret = reader.transCommand(temp, temp.length, response, 1000 * keyTimeout);
			if (ret >= 0) {
				// 解析协议
				if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
					byteResult.byteArr = new byte[ret - 2];
					System.arraycopy(response, 0, byteResult.byteArr, 0, ret - 2);
					// As in icCreatMacData, the payload is handed back as the bytes of its
					// HexDump.toHexString text.
					byteResult.byteArr = HexDump.toHexString(byteResult.byteArr).getBytes();
					ret = OP_OK;
				} else {
					ret = ERROR_OP;
				}
			}
		}
		return ret;
	}

	@Override
	public int icGetIDCardNum(byte num, ByteResult byteResult) {
		// 读身份证
		byte[] selCard = new byte[] {0x50, 0x00, 0x00, 0x00, 0x00, (byte) 0xD1, 0x03, (byte) 0x86, 0x05, 0x00,
				(byte) 0x80, (byte) 0x80};
		// The three packets are sent in order, and each is sent only if the one before it returned
		// a non-negative length. The status words of the first two replies are not checked; only
		// the last reply's status decides the result.
		byte[] readNum = new byte[] {0x1D, 0x00, 0x00, 0x00, 0x00, 0x00, 0x08, 0x01, 0x08};
		byte[] getNum = new byte[] {0x00, 0x36, 0x00, 0x00, 0x08};

		response = new byte[bufferSize];
		// The wait is num seconds (sign dropped) plus 3 s; for example, num 2 waits 5000 ms for
		// each of the three packets.
		int ret = reader.transCommand(selCard, selCard.length, response, 1000 * Math.abs(num) + 3000);
		if (ret >= 0) {
			response = new byte[bufferSize];
			ret = reader.transCommand(readNum, readNum.length, response, 1000 * Math.abs(num) + 3000);
			if (ret >= 0) {
				response = new byte[bufferSize];
				ret = reader.transCommand(getNum, getNum.length, response, 1000 * Math.abs(num) + 3000);
				if (ret >= 0) {
					// 解析协议
					if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
						// 拷贝card_id
						byteResult.byteArr = new byte[ret - 2];
						System.arraycopy(response, 0, byteResult.byteArr, 0, ret - 2);
						ret = OP_OK;
					} else {
						ret = ERROR_OP;
					}
				}
			}

		}

		return ret;
	}

	@Override
	public int icGetInputPass(byte len, byte keyTimeout, ByteResult byteResult) {
		int ret = ORDER_EXCHANGE_INVALID_PARAM;
		if (byteResult != null && len > 0 && keyTimeout > 0) {
			// The packet is these five bytes followed by keyTimeout twice and len: eight bytes in
			// all, which matches the stream's initial capacity. Lc 0x03 counts the last three
			// bytes.
			byte[] b = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF1, 0x02, 0x03};
			// 准备参数 从缓冲区整理
			ByteArrayOutputStream dataBos = new ByteArrayOutputStream(8);
			try {
				dataBos.write(b);
				dataBos.write(keyTimeout);
				dataBos.write(keyTimeout);
				dataBos.write(len);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// write(byte[]) on a ByteArrayOutputStream does not fail in practice, so the catch
			// only logs.
			byte[] data = dataBos.toByteArray();
			response = new byte[bufferSize];
			// The host waits the keypad's timeout and 3 s more. For example, keyTimeout 10 waits
			// 13000 ms.
			ret = reader.transCommand(data, data.length, response, 1000 * Math.abs(keyTimeout) + 3000);
			if (ret >= 0) {
				// 解析协议
				if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {

					byte[] keyBytes = new byte[ret - 2];

					System.arraycopy(response, 0, keyBytes, 0, ret - 2);

					// An empty payload leaves byteResult.byteArr as it was, but OP_OK is still
					// returned.
					if (keyBytes.length > 0) {
						// Key codes are turned into their labels, so the caller receives text such
						// as "1234Confirm " rather than raw codes.
						String pinStr = decodeKeyBytes(keyBytes);
						byteResult.byteArr = pinStr.getBytes();
					}
					ret = OP_OK;
				} else {
					ret = ERROR_OP;
				}
			}
		}
		return ret;
	}

	@Override
	public int icInstallKbKey(byte command, byte[] value) {
		int ret = OP_OK;
		// Command 0 installs the dictionary key, 1 the work key and 2 the national-algorithm key;
		// any other value is rejected before any I/O.
		if (!(command == 0 || command == 1 || command == 2)) {
			return ORDER_EXCHANGE_INVALID_PARAM;
		}

		if (value == null || value.length == 0) {
			return ORDER_EXCHANGE_INVALID_PARAM;
		}

		int dataLen = value.length;

		byte[] keyCmd = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF3, 0x00, 0x00, 0x00, 0x00, 0x01};
		byte[] dicKey = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF3, 0x00, 0x00, 0x01, 0x00, (byte) 0x81, 0x00, 0x01};
		byte[] wrkKey = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF3, 0x00, 0x00, 0x02, 0x00, (byte) 0x81, 0x00, 0x01};
		byte[] hsmKey = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF3, 0x00, 0x00, 0x02, 0x00, (byte) 0x81, 0x05, 0x01};

		byte[] desOutBuf = new byte[dataLen];
		// The native library must initialise before dcDes can be used; a result of -1 stops every
		// command with ERROR_LOAD_LIBRARY.
		if (JniTool.InitIds() == -1L) {
			return ERROR_LOAD_LIBRARY;
		} else {
			if (command == 0x00) {
				// 下载字典密钥
				byte[] keyBytes = new byte[8 + value.length];
				// keyCmd is an 8-byte header, and Lc counts its last three bytes plus the key. For
				// example, a 16-byte key gives Lc 19 and a 24-byte packet.
				keyCmd[4] = (byte) (3 + value.length);
				System.arraycopy(keyCmd, 0, keyBytes, 0, 8);
				System.arraycopy(value, 0, keyBytes, 8, value.length);

				response = new byte[bufferSize];
				int flag = reader.transCommand(keyBytes, keyBytes.length, response, timeout);
				ret = flag;
				if (flag >= 0) {
					if (0x90 == (response[flag - 2] & 0xFF) && response[flag - 1] == 0) {
						ByteResult encIn = new ByteResult();
						encIn.byteArr = value;
						ByteResult desOut = new ByteResult();
						desOut.byteArr = desOutBuf;
						// The step-one packet must succeed before this runs. dcDes gets the key as
						// both of its first two arguments and mode 1, and writes into desOut,
						// whose output becomes the payload of the second packet.
						JniTool.dcDes(encIn, encIn, (byte) dataLen, desOut, (byte) 1);

						byte[] dicKeyBuf = encIn.byteArr;
						byte[] sessionKeyData = desOut.byteArr;
						// Second packet: a 10-byte header with Lc = 5 + key length, then the dcDes
						// output. For example, a 16-byte key gives Lc 21 and a 26-byte packet.
						byte[] dicKeyBytes = new byte[10 + dataLen];
						dicKey[4] = (byte) (5 + dataLen);
						System.arraycopy(dicKey, 0, dicKeyBytes, 0, 10);
						System.arraycopy(sessionKeyData, 0, dicKeyBytes, 10, dataLen);

						response = new byte[bufferSize];
						flag = reader.transCommand(dicKeyBytes, dicKeyBytes.length, response, timeout);
						ret = flag;
						if (flag >= 0) {
							if (0x90 == (response[flag - 2] & 0xFF) && response[flag - 1] == 0) {
								ret = OP_OK;
								// sessionKey is set only after both packets succeed, and it is
								// what commands 1 and 2 pass to dcDes as their first argument.
								sessionKey = dicKeyBuf;

							} else {
								ret = ERROR_OP;
							}
						}
					} else {
						ret = ERROR_OP;
					}

				}

			} else if (command == 1) {
				// 下载工作密钥
				if (sessionKey == null) {
					// 下载工作密钥前必须下载字典密钥
					ret = ERROR_OP;
					return ret;
				} else {
					// Same as the dictionary step, except that dcDes takes the stored sessionKey
					// as its first argument and the new key as its data, and only one packet is
					// sent.
					ByteResult sessionKeyIn = new ByteResult();
					sessionKeyIn.byteArr = sessionKey;
					ByteResult encIn = new ByteResult();
					encIn.byteArr = value;
					ByteResult desOut = new ByteResult();
					desOut.byteArr = desOutBuf;
					JniTool.dcDes(sessionKeyIn, encIn, (byte) dataLen, desOut, (byte) 1);

					byte[] sessionKeyData = desOut.byteArr;
					byte[] wrkKeyBytes = new byte[10 + dataLen];
					// Lc covers the five parameter bytes and the key, as for the dictionary key.
					wrkKey[4] = (byte) (5 + dataLen);
					System.arraycopy(wrkKey, 0, wrkKeyBytes, 0, 10);
					System.arraycopy(sessionKeyData, 0, wrkKeyBytes, 10, dataLen);

					response = new byte[bufferSize];
					int flag = reader.transCommand(wrkKeyBytes, wrkKeyBytes.length, response, timeout);
					ret = flag;
					if (flag >= 0) {
						if (0x90 == (response[flag - 2] & 0xFF) && response[flag - 1] == 0) {
							ret = OP_OK;
						} else {
							ret = ERROR_OP;
						}
					}
				}
			} else if (command == 2) {

				// 下载国密密钥
				if (sessionKey == null) {
					// 下载国密密钥前必须下载字典密钥
					ret = ERROR_OP;
					return ret;
				} else {
					// Same flow as the work key; it differs only in byte 8 of the header (0x05 in
					// hsmKey instead of 0x00 in wrkKey).
					ByteResult sessionKeyIn = new ByteResult();
					sessionKeyIn.byteArr = sessionKey;
					ByteResult encIn = new ByteResult();
					encIn.byteArr = value;
					ByteResult desOut = new ByteResult();
					desOut.byteArr = desOutBuf;
					JniTool.dcDes(sessionKeyIn, encIn, (byte) dataLen, desOut, (byte) 1);

					byte[] sessionKeyData = desOut.byteArr;
					byte[] hsmKeyBytes = new byte[10 + dataLen];
					hsmKey[4] = (byte) (5 + dataLen);
					System.arraycopy(hsmKey, 0, hsmKeyBytes, 0, 10);
					System.arraycopy(sessionKeyData, 0, hsmKeyBytes, 10, dataLen);

					response = new byte[bufferSize];
					int flag = reader.transCommand(hsmKeyBytes, hsmKeyBytes.length, response, timeout);
					ret = flag;
					if (flag >= 0) {
						if (0x90 == (response[flag - 2] & 0xFF) && response[flag - 1] == 0) {
							ret = OP_OK;
						} else {
							ret = ERROR_OP;
						}
					}
				}

			}

		}

		return ret;
	}

	@Override
	public int icLcdClearScreen(byte mode) {

		// Byte 5 is replaced by mode, so the 0xFF in the literal is never sent.
		byte[] b = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF2, 0x00, 0x01, (byte) 0xFF};
		b[5] = mode;
		response = new byte[bufferSize];
		int ret = reader.transCommand(b, b.length, response, timeout);
		if (ret >= 0) {
			// 解析协议
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
				ret = OP_OK;
			} else {
				ret = ERROR_OP;
			}
		}
		return ret;
	}

	@Override
	public int icLoadKey(byte keyMod, byte[] key) {

		int ret;
		// Only 0x00 (Key A) and 0x04 (Key B) are accepted; they map to P1 0 and 1 below.
		if (keyMod != 0x00 && keyMod != 0x04) {
			// 密钥类型参数错误
			return ORDER_EXCHANGE_INVALID_PARAM;
		}

		// Bytes 5 to 10 are a six-byte key field, filled from key after the card check.
		byte[] b = new byte[] {(byte) 0xFF, (byte) 0x82, 0x00, 0x00, 0x06, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

		response = new byte[bufferSize];
		// A card must be present first. A CPU card is powered on before loading, an M1 card is
		// used as is, and any other type gives ERROR_OP.
		ret = reader.transCommand(selectCommand, selectCommand.length, response, timeout);
		if (ret >= 0) {
			// 解析协议
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
				if (response[0] == 0) {
					// 未发现卡
					return ERROR_NOCARD;
				} else if (response[0] == 1) { // CPU卡
					response = new byte[bufferSize];
					ret = reader.transCommand(powerOnCommand, powerOnCommand.length, response, timeout);
					if (ret >= 0) {
						if (0x90 != (response[ret - 2] & 0xFF) || response[ret - 1] != 0) { // 卡上电失败
							return ERROR_OP;
						}
					} else { // 卡上电失败
						return ret;
					}
				} else if (response[0] != 2) { // 非M1卡
					return ERROR_OP;
				}

				if (keyMod == 0) {
					b[3] = 0x00;
				} else if (keyMod == 4){
					b[3] = 0x01;
				}
				// Exactly six bytes are taken from key, so key must hold at least six; any extra
				// bytes are ignored.
				System.arraycopy(key, 0, b, 5, 6);

				response = new byte[bufferSize];
				ret = reader.transCommand(b, b.length, response, timeout);
				if (ret >= 0) {
					// 解析协议
					if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
						// 密钥加载成功
						ret = OP_OK;
					} else {
						ret = ERROR_OP;
					}
				}

			} else {
				// 寻卡失败
				ret = ERROR_OP;
			}
		} else {
			return ret;
		}

		return ret;
	}

	@Override
	public int icPassKeyValue(byte len, ByteResult byteResult) {
		int ret = ORDER_EXCHANGE_INVALID_PARAM;
		// The key count must be positive. The timeout is 1000 * len + 3000 ms.
		if (byteResult != null && len > 0) {
			// Same packet as icGetInputPass, but P1 is 0x00 and the two parameter bytes are fixed
			// at 0x01 0x01 instead of the timeout.
			byte[] b = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF1, 0x00, 0x03};
			// 准备参数 从缓冲区整理
			ByteArrayOutputStream dataBos = new ByteArrayOutputStream(8);
			try {
				dataBos.write(b);

				dataBos.write(0x01);
				dataBos.write(0x01);
				dataBos.write(len);

			} catch (IOException e) {
				e.printStackTrace();
			}
			byte[] data = dataBos.toByteArray();
			response = new byte[bufferSize];
			ret = reader.transCommand(data, data.length, response, 1000 * Math.abs(len) + 3000);
			if (ret >= 0) {
				// 解析协议
				if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {

					byte[] keyBytes = new byte[ret - 2];

					System.arraycopy(response, 0, keyBytes, 0, ret - 2);

					// As with icGetInputPass, an empty payload leaves byteResult unchanged and
					// still returns OP_OK.
					if (keyBytes.length > 0) {
						String pinStr = decodeKeyBytes(keyBytes);
						byteResult.byteArr = pinStr.getBytes();
					}
					ret = OP_OK;
				} else {
					ret = ERROR_OP;
				}
			}
		}
		return ret;
	}

	@Override
	public int icReadDevice(int address, int len, ByteResult byteResult) {
		// Negative addresses, a zero or negative length and a null result are rejected before any
		// I/O.
		if (address < 0 || len <= 0 || byteResult == null) {
			return ORDER_EXCHANGE_INVALID_PARAM;
		}

		int readLen;
		// 13-byte packet: header, Lc 8, then a big-endian 4-byte address at offsets 5 to 8 and a
		// 4-byte length at 9 to 12.
		byte[] readCmd = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF4, 0x01, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00,};
		StringBuffer strBuff = new StringBuffer(); // 读取数据的16进制字符串

		int retLen;
		// Reads in chunks of at most 250 bytes, moving the address forward by each chunk. For
		// example, len 600 from address 0 reads 250 at 0, 250 at 250 and 100 at 500.
		while (len > 0) {
			if (len > 250) {
				readLen = 250;
			} else {
				readLen = len;
			}
			byte[] addressBytes = intToBytes(address);
			readCmd[5] = addressBytes[0];
			readCmd[6] = addressBytes[1];
			readCmd[7] = addressBytes[2];
			readCmd[8] = addressBytes[3];

			byte[] readLenBytes = intToBytes(readLen);
			readCmd[9] = readLenBytes[0];
			readCmd[10] = readLenBytes[1];
			readCmd[11] = readLenBytes[2];
			readCmd[12] = readLenBytes[3];

			// A fresh copy of the packet is sent each round, while readCmd is rewritten on the
			// next iteration.
			byte[] temp = new byte[readCmd.length];
			System.arraycopy(readCmd, 0, temp, 0, readCmd.length);

			// 发送读取
			response = new byte[bufferSize];
			retLen = reader.transCommand(temp, temp.length, response, timeout);
			if (retLen >= 0) {
				// 返回数据
				if (0x90 == (response[retLen - 2] & 0xFF) && response[retLen - 1] == 0) {
					// readLen bytes are taken from the start of the reply, not the reported reply
					// length minus 2.
					strBuff.append(HexDump.toHexString(response, 0, readLen));
				} else {
					// A failed chunk ends the read right away, and byteResult keeps whatever it
					// held before; no partial data is returned.
					return ERROR_OP;
				}
			} else {
				return retLen;
			}

			len -= readLen;
			address += readLen;
		}
		// The hex text built up from all chunks is turned back into bytes, giving the concatenated
		// raw data.
		byteResult.byteArr = HexDump.hexStringToByteArray(strBuff.toString());
		return OP_OK;
	}

	@Override
	public int icReadMifare(byte sector, ByteResult byteResult) {
		// Read packet for 0x10 (16) bytes; byte 3 receives sector.
		byte[] c = new byte[] {(byte) 0xFF, (byte) 0xB0, 0x00, 0x00, 0x10};
		// 激活卡 AUTO
		final byte[] selectCommand = new byte[] {(byte) 0xFF, 0x70, 0x04, 0x00, 0x02, 0x01, 0x01};
		// 激活CPU卡座、 AUTO
		final byte[] powerOnCommand = new byte[] {(byte) 0xFF, 0x70, 0x02, 0x00, 0x02, 0x01, 0x01};

		c[3] = sector;
		response = new byte[bufferSize];
		int ret = reader.transCommand(selectCommand, selectCommand.length, response, timeout);
		if (ret >= 0) {
			// 解析协议
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) { // 寻卡成功

				// Card type 1 is powered on before the read, type 2 is read directly, and both
				// copy the reply payload into byteResult.
				if (response[0] == 0) {
					// 未发现卡
					return ERROR_NOCARD;
				} else if (response[0] == 1) { // CPU卡
					response = new byte[bufferSize];
					ret = reader.transCommand(powerOnCommand, powerOnCommand.length, response, timeout);
					if (ret >= 0) {
						if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
							response = new byte[bufferSize];
							ret = reader.transCommand(c, c.length, response, timeout);
							if (ret >= 0) { // 读卡成功
								if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {

									// 拷贝
									byteResult.byteArr = new byte[ret - 2];
									System.arraycopy(response, 0, byteResult.byteArr, 0, ret - 2);
									ret = OP_OK;
								} else {
									ret = ERROR_OP;
								}
							} // 读卡失败时返回错误码
						} else {
							ret = ERROR_OP;
						}
					} // 上电失败时返回错误码
					return ret;
				} else if (response[0] == 2) { // M1卡

					response = new byte[bufferSize];
					ret = reader.transCommand(c, c.length, response, timeout);
					if (ret >= 0) { // 读卡成功
						if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
							// 拷贝
							byteResult.byteArr = new byte[ret - 2];
							System.arraycopy(response, 0, byteResult.byteArr, 0, ret - 2);
							ret = OP_OK;
						} else {
							ret = ERROR_OP;
						}
					} // 读卡失败时返回错误码
					return ret;
				}
				// A search reply with a card type other than 0, 1 or 2 gives OP_OK with no data
				// read.
				ret = OP_OK;
			} else {
				ret = ERROR_OP;
			}
		}

		return ret;
	}

	@Override
	public int icSelectSlot(byte slot) {
		int ret;
		// Only slots 0, 1 and 2 are accepted; the slot goes into byte 6 of the packet.
		if (slot != 0x00 && slot != 0x01 && slot != 0x02) {
			return ORDER_EXCHANGE_INVALID_PARAM;
		}

		byte[] b = new byte[] {(byte) 0xFF, 0x70, 0x05, 0x00, 0x02, 0x00, 0x00};
		b[6] = slot;

		response = new byte[bufferSize];
		ret = reader.transCommand(b, b.length, response, timeout);
		if (ret >= 0) {
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
				ret = OP_OK;
			} else {
				ret = ERROR_OP;
			}
		}

		return ret;
	}

	@Override
	public int icShowInfo(byte mode) {

		// Byte 5 is replaced by mode. P1 0x04 distinguishes this packet from icLcdClearScreen,
		// which uses the same layout with P1 0x00.
		byte[] b = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF2, 0x04, 0x01, (byte) 0xFF};

		b[5] = mode;
		response = new byte[bufferSize];
		int ret = reader.transCommand(b, b.length, response, timeout);
		if (ret >= 0) {
			// 解析协议
			if (0x90 == (response[ret - 2] & 0xFF) && response[ret - 1] == 0) {
				ret = OP_OK;
			} else {
				ret = ERROR_OP;
			}
		}

		return ret;
	}

	@Override
	public int icWriteDevice(int address, byte[] data) {
		// Negative addresses and null or empty data are rejected before any I/O.
		if (address < 0 || data == null || data.length == 0) {
			return ORDER_EXCHANGE_INVALID_PARAM;
		}

		int writeLen;
		// Same 13-byte layout as the read packet, but with P1 0x02, and the chunk data follows at
		// offset 13.
		byte[] writeCmd = new byte[] {(byte) 0xFF, 0x70, (byte) 0xF4, 0x02, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
				0x00, 0x00};
		int dataPos = 0;
		int totBytes = data.length;
		int retStat;
		// For example, 500 bytes are sent as 247, 247 and 6 bytes at address, address + 247 and
		// address + 494.
		while (totBytes > 0) {
			// Writes are sent in chunks of at most 247 bytes, and the address and the data offset
			// advance together.
			if (totBytes > 247) {
				writeLen = 247;
			} else {
				writeLen = totBytes;
			}
			// Lc is the chunk length + 8. A full 247-byte chunk gives 255, which still fits in one
			// byte.
			writeCmd[4] = (byte) (writeLen + 8); // 8是后面地址和长度的8个字节
			byte[] addressBytes = intToBytes(address);
			writeCmd[5] = addressBytes[0];
			writeCmd[6] = addressBytes[1];
			writeCmd[7] = addressBytes[2];
			writeCmd[8] = addressBytes[3];

			byte[] writeLenBytes = intToBytes(writeLen);
			writeCmd[9] = writeLenBytes[0];
			writeCmd[10] = writeLenBytes[1];
			writeCmd[11] = writeLenBytes[2];
			writeCmd[12] = writeLenBytes[3];

			byte[] srcBytes = new byte[writeLen + writeCmd.length];
			System.arraycopy(writeCmd, 0, srcBytes, 0, writeCmd.length);

			System.arraycopy(data, dataPos, srcBytes, writeCmd.length, writeLen);

			response = new byte[bufferSize];
			retStat = reader.transCommand(srcBytes, srcBytes.length, response, timeout);
			if (retStat >= 0) {
				// A chunk whose status is not 0x90 0x00 stops the loop with ERROR_OP, and the
				// chunks sent before it are not undone.
				if (0x90 != (response[retStat - 2] & 0xFF) || response[retStat - 1] != 0) {
					return ERROR_OP;
				}
			} else {
				return retStat;
			}

			totBytes -= writeLen;
			address += writeLen;
			dataPos += writeLen;
		}

		return OP_OK;
	}

	@Override
	public boolean isOpened() {
		// Passes through to the BaseReader.
		return this.reader.isOpened();
	}

	@Override
	public int openWithAddress(String sMac) {
		// Connects to the device with the given address, with a fixed 10000 ms limit that is
		// passed to BaseReader.
		return this.reader.openWithAddress(sMac, 10000);
	}

}
