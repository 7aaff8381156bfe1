// Stand-in for the RF converter device: how it answers the commands it receives.
package com.lannetro.stubs.converter;

import com.lannetro.rfconvertor.message.request.CdpkRequest;
import com.lannetro.rfconvertor.message.request.DataTransaction;
import com.lannetro.rfconvertor.message.request.DetailsRequest;
import com.lannetro.rfconvertor.message.request.DeviceIdRequest;
import com.lannetro.rfconvertor.message.request.SignedResponse;
import com.lannetro.rfconvertor.message.request.TagRequest;
import com.lannetro.rfconvertor.message.request.TransactionMessage;
import com.lannetro.rfconvertor.message.request.TransactionRequest;
import com.lannetro.rfconvertor.model.CredentialRecord;
import com.lannetro.rfconvertor.model.JsonModel;
import com.lannetro.rfconvertor.model.KeyBlock;
import com.lannetro.rfconvertor.model.SignedKeyBlock;
import com.lannetro.rfconvertor.types.CommandType;
import com.lannetro.rfconvertor.types.ErrorCategory;
import com.lannetro.rfconvertor.types.ErrorCode;
import com.lannetro.rfconvertor.types.KeyType;
import com.lannetro.rfconvertor.types.OperatingMode;
import com.lannetro.rfconvertor.types.TriState;
import com.lannetro.tools.helpers.ByteSerializer;
import com.lannetro.tools.helpers.CryptoUtils;

import java.io.File;
import java.io.FileInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Command handling (ble.md §3.5). It reads each request in the order that the SDK's
 * message/request classes write it, and answers with the response class that the command calls
 * for, built from what it received. A history is answered with one partial response per record.
 */
public class ConverterCommands {
    private static final long STARTED = System.currentTimeMillis();

    /** Set by answer(): the request asked the converter to drop the link after the reply. */
    boolean disconnectAfter;
    /** The last command received. */
    public CommandType lastCommand;
    /** The tag credential loaded by PRE_LOAD, carried out by the EXECUTE commands. */
    public CredentialRecord preloaded;
    /** The converter master key (CMK), shared with the backend: the backend stand-in's data file provisions it. */
    public byte[] masterKey = provisionedKey();
    /** One record per tag transaction: 8-byte time (ms), then the tag uid. */
    public final ArrayList<ArrayList<Byte>> history = new ArrayList<>();

    private ArrayList<Byte> lastTransactionReply;
    private long transactionId = 1, preloadedId;

    ArrayList<ArrayList<Byte>> answer(ArrayList<Byte> request) {
        ArrayList<ArrayList<Byte>> replies = new ArrayList<>();
        disconnectAfter = false;
        try {
            Iterator<Byte> in = request.iterator();
            int ordinal = (int) ByteSerializer.readLong(in, 1);
            CommandType type = ordinal < CommandType.values().length ? CommandType.values()[ordinal] : CommandType.UNKNOWN;
            disconnectAfter = ByteSerializer.readLong(in, 1) == TriState.TRUE.ordinal() || type == CommandType.DISCONNECT;
            lastCommand = type;
            Class<?> c = type.getEntityClass();
            if (c == null) {
                replies.add(error(ErrorCode.COMMAND_NOT_SUPPORTED));
                return replies;
            }
            if (SignedResponse.class.isAssignableFrom(c)) {
                ByteSerializer.readLongList(in, 1); // response
                ByteSerializer.readLongList(in, 1); // signature
            }
            SignedKeyBlock did = DeviceIdRequest.class.isAssignableFrom(c) ? new SignedKeyBlock(in) : null;
            SignedKeyBlock cdpk = CdpkRequest.class.isAssignableFrom(c) || TagRequest.class.isAssignableFrom(c) ? new SignedKeyBlock(in) : null;
            SignedKeyBlock data = DataTransaction.class.isAssignableFrom(c) ? new SignedKeyBlock(in) : null;
            CredentialRecord tag = TagRequest.class.isAssignableFrom(c) ? new CredentialRecord(in) : null;
            long requestedId = TransactionMessage.class.isAssignableFrom(c) || TransactionRequest.class.isAssignableFrom(c) ? ByteSerializer.readLong(in, 8) : 0;
            boolean details = DetailsRequest.class.isAssignableFrom(c);
            long from = details ? ByteSerializer.readLong(in, 8) : 0, to = details ? ByteSerializer.readLong(in, 8) : 0;

            ArrayList<Byte> reply;
            switch (type) {
                case GET_CONVERTER_STATUS:
                case PRE_CONNECT:
                    replies.add(success(ErrorCategory.STATUS));
                    break;
                case RF_TRANSACTION:
                    replies.add(lastTransactionReply = tagReply(tag, transactionId++));
                    break;
                case PRE_LOAD:
                    preloaded = tag;
                    preloadedId = transactionId++;
                    reply = success(ErrorCategory.ACKNOWLEDGE);
                    acknowledge(reply, preloadedId);
                    replies.add(lastTransactionReply = reply);
                    break;
                case EXECUTE:
                case QUICK_EXECUTE:
                case CHAINED_EXECUTE:
                case CHAINED_QUICK_EXECUTE:
                    // the id must be the one that the PRE_LOAD acknowledged
                    boolean loaded = preloaded != null && requestedId == preloadedId;
                    replies.add(loaded ? (lastTransactionReply = tagReply(preloaded, requestedId)) : error(ErrorCode.INVALID_PRELOAD_ID));
                    preloaded = null;
                    break;
                case RETRIEVE_RESPONSE:
                    replies.add(lastTransactionReply != null ? lastTransactionReply : error(ErrorCode.FAIL));
                    break;
                case DATA_TRANSACTION:
                    // the converter's data line answers with the block it was given
                    reply = success(ErrorCategory.DATA_TRANSACTION);
                    data.writeTo(reply);
                    replies.add(reply);
                    break;
                case VALIDATE_HISTORY:
                    // one response per record in [from, to]; all but the last are partial
                    ArrayList<ArrayList<Byte>> records = new ArrayList<>();
                    for (ArrayList<Byte> record : history) {
                        if (time(record) >= from && time(record) <= to) {
                            records.add(record);
                        }
                    }
                    for (int i = 0; i < Math.max(1, records.size()); i++) {
                        ArrayList<Byte> record = records.isEmpty() ? new ArrayList<Byte>() : records.get(i);
                        reply = success(ErrorCategory.VALIDATE_HISTORY);
                        block(record).writeTo(reply);
                        ByteSerializer.writeLong(time(record), 8, reply);
                        ByteSerializer.writeLong(Math.max(0, records.size() - i - 1), 2, reply);
                        replies.add(reply);
                    }
                    break;
                case VALIDATE_TRIP:
                    // check-out: the trip record of the user whose id the did block holds, sealed for
                    // the user under MD5(cdpk) and for the converter under its master key
                    byte[] user = open(did), key = open(cdpk);
                    if (user == null || key == null) {
                        replies.add(error(ErrorCode.DECRYPTION_FAILED));
                        break;
                    }
                    ArrayList<Byte> trip = new ArrayList<>();
                    ByteSerializer.writeLong(System.currentTimeMillis(), 8, trip);
                    ByteSerializer.writeLong(System.currentTimeMillis(), 8, trip);
                    trip.addAll(CryptoUtils.toByteList(Arrays.copyOf(user, 8)));
                    ByteSerializer.writeLong(TriState.FALSE.ordinal(), 1, trip); // no location
                    SignedKeyBlock forConverter = seal(KeyType.CONVERTER_MASTER, masterKey, trip);
                    reply = success(ErrorCategory.VALIDATE);
                    forConverter.writeTo(reply);
                    ByteSerializer.writeLong(time(trip), 8, reply);
                    seal(KeyType.CLIENT_DERIVED_PASSWORD, CryptoUtils.md5(CryptoUtils.toByteList(key)), trip).writeTo(reply);
                    forConverter.writeTo(reply);
                    replies.add(reply);
                    break;
                default:
                    replies.add(success(ErrorCategory.SIMPLE));
                    break;
            }
        } catch (Exception e) {
            replies.clear();
            replies.add(error(ErrorCode.DATA_TO_SHORT));
        }
        return replies;
    }

    /** The TAG response of a transaction on this credential; the transaction goes into the history. */
    private ArrayList<Byte> tagReply(CredentialRecord tag, long id) {
        ArrayList<Byte> out = success(ErrorCategory.TAG);
        acknowledge(out, id);
        JsonModel.writeMap(out, tag.map);
        new KeyBlock(tag.fields.key, tag.fields.data).writeTo(out);
        ByteSerializer.writeNumberList(tag.signature, 1, out);
        // one read; each area of the tag written back
        ByteSerializer.writeLong(1, 1, out);
        ByteSerializer.writeLong(tag.map.size(), 1, out);
        ByteSerializer.writeLong(1, 1, out);
        ByteSerializer.writeLong(tag.map.size(), 1, out);
        ByteSerializer.writeLong(TriState.FALSE.ordinal(), 1, out); // authenticationRequired
        ByteSerializer.writeLong(TriState.TRUE.ordinal(), 1, out);  // authenticationPassed
        ArrayList<Byte> record = new ArrayList<>();
        ByteSerializer.writeLong(System.currentTimeMillis(), 8, record);
        record.addAll(tag.uid);
        history.add(record);
        return out;
    }

    /** ack TRUE, the transaction id, the RFID and preload timeouts (ms). */
    private static void acknowledge(ArrayList<Byte> out, long id) {
        ByteSerializer.writeLong(TriState.TRUE.ordinal(), 1, out);
        ArrayList<Byte> idBytes = new ArrayList<>();
        ByteSerializer.writeLong(id, 8, idBytes);
        block(idBytes).writeTo(out);
        ByteSerializer.writeLong(3000, 4, out);
        ByteSerializer.writeLong(10000, 4, out);
    }

    /** The plain text of a block sealed under the master key, or null. */
    private byte[] open(SignedKeyBlock block) {
        try {
            byte[] cipherText = CryptoUtils.toByteArray(block.data), iv = CryptoUtils.toByteArray(block.iv);
            byte[] plain = CryptoUtils.decrypt(masterKey, cipherText, iv);
            return CryptoUtils.verifyHmac(CryptoUtils.toByteArray(block.signature), plain, cipherText, iv) ? plain : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** AES/CBC/PKCS5Padding under the key, signed with HmacSHA256 keyed by the cipher text over iv and plain text. */
    private static SignedKeyBlock seal(KeyType type, byte[] key, ArrayList<Byte> plain) throws Exception {
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] cipherText = aes.doFinal(CryptoUtils.toByteArray(plain));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(cipherText, "HmacSHA256"));
        mac.update(iv);
        byte[] signature = mac.doFinal(CryptoUtils.toByteArray(plain));
        return new SignedKeyBlock(type, CryptoUtils.toByteList(iv), CryptoUtils.toByteList(cipherText), CryptoUtils.toByteList(signature));
    }

    private static byte[] provisionedKey() {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("user.dir"), "stubs/backend/account.properties"))) {
            p.load(in);
            return CryptoUtils.toByteArray(CryptoUtils.hexToByteList(p.getProperty("converterMasterKey").trim()));
        } catch (Exception e) {
            return new byte[16];
        }
    }

    private static long time(ArrayList<Byte> record) {
        return record.isEmpty() ? 0 : ByteSerializer.readLong(record.iterator(), 8);
    }

    private static SignedKeyBlock block(ArrayList<Byte> data) {
        return new SignedKeyBlock(KeyType.UNKNOWN, new ArrayList<Byte>(), data, new ArrayList<Byte>());
    }

    /** An error goes out in the category of its code (ble.md §3.5), with that category's fields empty. */
    static ArrayList<Byte> error(ErrorCode code) {
        ErrorCategory category = code.getCategory() == ErrorCategory.UNKNOWN ? ErrorCategory.SIMPLE : code.getCategory();
        ArrayList<Byte> out = success(category);
        out.set(1, (byte) code.ordinal());
        if (category == ErrorCategory.PATH) {
            ByteSerializer.writeLong(0, 2, out);
        } else if (category == ErrorCategory.ACKNOWLEDGE) {
            ByteSerializer.writeLong(TriState.FALSE.ordinal(), 1, out);
        }
        return out;
    }

    /**
     * category, SUCCESS, no message bytes; then, for the status categories, hasStatus TRUE and the
     * StatusReport: beacon (subId 0, 0 resets), one bridge, 0 PIC resets, uptime (s), ACTIVE.
     */
    private static ArrayList<Byte> success(ErrorCategory category) {
        ArrayList<Byte> out = new ArrayList<>();
        ByteSerializer.writeLong(category.ordinal(), 1, out);
        ByteSerializer.writeLong(ErrorCode.SUCCESS.ordinal(), 1, out);
        ByteSerializer.writeLong(0, 2, out);
        if (category != ErrorCategory.SIMPLE && category != ErrorCategory.PATH) {
            ByteSerializer.writeLong(TriState.TRUE.ordinal(), 1, out);
            ByteSerializer.writeLong(0, 3, out);
            ByteSerializer.writeLong(1, 2, out);
            ByteSerializer.writeLong(0, 5, out);
            ByteSerializer.writeLong((System.currentTimeMillis() - STARTED) / 1000, 4, out);
            ByteSerializer.writeLong(OperatingMode.ACTIVE.ordinal(), 1, out);
        }
        return out;
    }
}
