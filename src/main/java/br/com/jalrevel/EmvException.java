/*
 * Turns a nonzero status from a native EMV/HSM call into a checked exception that carries both the
 * raw int and, when known, a named constant. The nested Error enum lists positive codes under PKCS
 * #11 CKR_ return names and negative codes of this library. A static map, built once when the enum
 * loads, lets the constructor resolve a code to its constant in one lookup. EmvFunctor.tryCall
 * creates one per failed call, and callers read getCode and getName, as the test driver's catch
 * block does.
 */
package br.com.jalrevel;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * EmvFunctor.tryCall throws this for any nonzero native status. It keeps the raw int and its
 * matching Error constant.
 */
public class EmvException extends Exception
{
    /**
     * Exceptions errors
     */
    public enum Error
    {
        /**
         * tryCall passes the native status in unchanged, so each value here must equal the int
         * that callNative returns for that case.
         */
        CKR_CANCEL                   ( 0x00000001 ),
        CKR_HOST_MEMORY              ( 0x00000002 ),
        CKR_SLOT_ID_INVALID          ( 0x00000003 ),
        CKR_GENERAL_ERROR            ( 0x00000005 ),
        CKR_FUNCTION_FAILED          ( 0x00000006 ),
        CKR_ARGUMENTS_BAD            ( 0x00000007 ),
        CKR_NO_EVENT                 ( 0x00000008 ),
        CKR_NEED_TO_CREATE_THREADS   ( 0x00000009 ),
        CKR_CANT_LOCK                ( 0x0000000A ),
        CKR_ATTRIBUTE_READ_ONLY      ( 0x00000010 ),
        CKR_ATTRIBUTE_SENSITIVE      ( 0x00000011 ),
        CKR_ATTRIBUTE_TYPE_INVALID   ( 0x00000012 ),
        CKR_ATTRIBUTE_VALUE_INVALID  ( 0x00000013 ),
        CKR_DATA_INVALID             ( 0x00000020 ),
        CKR_DATA_LEN_RANGE           ( 0x00000021 ),
        CKR_DEVICE_ERROR             ( 0x00000030 ),
        CKR_DEVICE_MEMORY            ( 0x00000031 ),
        CKR_DEVICE_REMOVED           ( 0x00000032 ),
        CKR_ENCRYPTED_DATA_INVALID   ( 0x00000040 ),
        CKR_ENCRYPTED_DATA_LEN_RANGE ( 0x00000041 ),
        CKR_FUNCTION_CANCELED        ( 0x00000050 ),
        CKR_FUNCTION_NOT_PARALLEL    ( 0x00000051 ),
        CKR_FUNCTION_NOT_SUPPORTED   ( 0x00000054 ),
        CKR_KEY_HANDLE_INVALID       ( 0x00000060 ),
        CKR_KEY_SIZE_RANGE           ( 0x00000062 ),
        CKR_KEY_TYPE_INCONSISTENT    ( 0x00000063 ),
        CKR_KEY_NOT_NEEDED           ( 0x00000064 ),
        CKR_KEY_CHANGED              ( 0x00000065 ),
        CKR_KEY_NEEDED               ( 0x00000066 ),
        CKR_KEY_INDIGESTIBLE         ( 0x00000067 ),
        CKR_KEY_FUNCTION_NOT_PERMITTED ( 0x00000068 ),
        CKR_KEY_NOT_WRAPPABLE        ( 0x00000069 ),
        CKR_KEY_UNEXTRACTABLE        ( 0x0000006A ),
        CKR_MECHANISM_INVALID        ( 0x00000070 ),
        CKR_MECHANISM_PARAM_INVALID  ( 0x00000071 ),
        CKR_OBJECT_HANDLE_INVALID    ( 0x00000082 ),
        CKR_OPERATION_ACTIVE         ( 0x00000090 ),
        CKR_OPERATION_NOT_INITIALIZED( 0x00000091 ),
        CKR_PIN_INCORRECT            ( 0x000000A0 ),
        CKR_PIN_INVALID              ( 0x000000A1 ),
        CKR_PIN_LEN_RANGE            ( 0x000000A2 ),
        CKR_PIN_EXPIRED              ( 0x000000A3 ),
        CKR_PIN_LOCKED               ( 0x000000A4 ),
        CKR_SESSION_CLOSED           ( 0x000000B0 ),
        CKR_SESSION_COUNT            ( 0x000000B1 ),
        CKR_SESSION_HANDLE_INVALID   ( 0x000000B3 ),
        CKR_SESSION_PARALLEL_NOT_SUPPORTED ( 0x000000B4 ),
        CKR_SESSION_READ_ONLY        ( 0x000000B5 ),
        CKR_SESSION_EXISTS           ( 0x000000B6 ),
        CKR_SESSION_READ_ONLY_EXISTS ( 0x000000B7 ),
        CKR_SESSION_READ_WRITE_SO_EXISTS ( 0x000000B8 ),
        CKR_SIGNATURE_INVALID        ( 0x000000C0 ),
        CKR_SIGNATURE_LEN_RANGE      ( 0x000000C1 ),
        CKR_TEMPLATE_INCOMPLETE      ( 0x000000D0 ),
        CKR_TEMPLATE_INCONSISTENT    ( 0x000000D1 ),
        CKR_TOKEN_NOT_PRESENT        ( 0x000000E0 ),
        CKR_TOKEN_NOT_RECOGNIZED     ( 0x000000E1 ),
        CKR_TOKEN_WRITE_PROTECTED    ( 0x000000E2 ),
        CKR_UNWRAPPING_KEY_HANDLE_INVALID ( 0x000000F0 ),
        CKR_UNWRAPPING_KEY_SIZE_RANGE( 0x000000F1 ),
        CKR_UNWRAPPING_KEY_TYPE_INCONSISTENT ( 0x000000F2 ),
        CKR_USER_ALREADY_LOGGED_IN   ( 0x00000100 ),
        CKR_USER_NOT_LOGGED_IN       ( 0x00000101 ),
        CKR_USER_PIN_NOT_INITIALIZED ( 0x00000102 ),
        CKR_USER_TYPE_INVALID        ( 0x00000103 ),
        CKR_USER_ANOTHER_ALREADY_LOGGED_IN ( 0x00000104 ),
        CKR_USER_TOO_MANY_TYPES      ( 0x00000105 ),
        CKR_WRAPPED_KEY_INVALID      ( 0x00000110 ),
        CKR_WRAPPED_KEY_LEN_RANGE    ( 0x00000112 ),
        CKR_WRAPPING_KEY_HANDLE_INVALID ( 0x00000113 ),
        CKR_WRAPPING_KEY_SIZE_RANGE  ( 0x00000114 ),
        CKR_WRAPPING_KEY_TYPE_INCONSISTENT ( 0x00000115 ),
        CKR_RANDOM_SEED_NOT_SUPPORTED( 0x00000120 ),
        CKR_RANDOM_NO_RNG            ( 0x00000121 ),
        CKR_DOMAIN_PARAMS_INVALID    ( 0x00000130 ),
        CKR_BUFFER_TOO_SMALL         ( 0x00000150 ),
        CKR_SAVED_STATE_INVALID      ( 0x00000160 ),
        CKR_INFORMATION_SENSITIVE    ( 0x00000170 ),
        CKR_STATE_UNSAVEABLE         ( 0x00000180 ),
        CKR_CRYPTOKI_NOT_INITIALIZED ( 0x00000190 ),
        CKR_CRYPTOKI_ALREADY_INITIALIZED( 0x00000191 ),
        CKR_MUTEX_BAD                ( 0x000001A0 ),
        CKR_MUTEX_NOT_LOCKED         ( 0x000001A1 ),
        CKR_FUNCTION_REJECTED        ( 0x00000200 ),
        /***
        Library error codes (negative values)
         **/
        EC_ERR_NULL_POINTER          ( -0x0001 ),
        /**
         * Negative values are the library's own errors, written as negated hex: -0x0002 is -2, the
         * memory-allocation error in the functors' docs.
         */
        EC_ERR_OUT_OF_MEMORY         ( -0x0002 ),
        EC_ERR_CRYPT_LOAD_LIB        ( -0x0003 ),
        EC_ERR_CRYPT_LOAD_PROC       ( -0x0004 ),
        EC_ERR_CRYPT_NOT_LOADED      ( -0x0005 ),
        
        /**
         * The negative range has gaps, so a status such as -6 resolves to no constant and is
         * reported as UNKNOWN.
         */
        EC_ERR_INVALID_LEN_PINBLOCK  ( -0x000A ),
        EC_ERR_INVALID_LEN_PAN       ( -0x000B ),
        EC_ERR_INVALID_LEN_PANSEQNUM ( -0x000C ),
        EC_ERR_INVALID_LEN_DIV       ( -0x000D ),
        EC_ERR_INVALID_LEN_DATA      ( -0x000E ),
        EC_ERR_INVALID_LEN_KEY       ( -0x000F ),
        EC_ERR_INVALID_LEN_ATC       ( -0x0010 ),
        /**
         * -0x0011 is -17, the invalid-ARQC-length code listed in the functor docs.
         */
        EC_ERR_INVALID_LEN_ARQC      ( -0x0011 ),
        EC_ERR_INVALID_LEN_P1        ( -0x0012 ),
        EC_ERR_INVALID_LEN_P2        ( -0x0013 ),
        EC_ERR_INVALID_LABEL_MK      ( -0x0014 ),
        EC_ERR_INVALID_LABEL_DK      ( -0x0015 ),
        EC_ERR_INVALID_LABEL_SKLEFT  ( -0x0016 ),
        EC_ERR_INVALID_LEN_PUT_DATA      ( -0x0028),
        EC_ERR_OUTPUT_BUFFER_TOO_SMALL   ( -0x0033);
        
        /**
         * Filled in the static block below rather than in the constructor, because an enum
         * constructor may not refer to a non-constant static field of its own enum; by the time
         * the static block runs, every constant already exists.
         */
        private static final HashMap<Integer, Error> lookup
                = new HashMap<Integer, Error>();

        static
        {
            for(Error constant : EnumSet.allOf(Error.class))
            {
                // Keys are autoboxed Integers, and EnumSet.allOf iterates in declaration order, so
                // if two constants shared a code the later one would overwrite the earlier.
                lookup.put(constant.getCode(), constant);
            }
        }

        private int code;

        private Error(int code)
        {
            this.code = code;
        }

        public int getCode()
        {
            return this.code;
        }
        
        /**
         * Returns null for any code not in the table; for example, get(4) is null because the
         * positive list skips from 0x3 to 0x5.
         */
        public static Error get(int code)
        {
            return lookup.get(code);
        }
        
    };// ERRORS
    
    /**
     * Null when the code has no constant; getName checks this before calling name().
     */
    Error error;
    /**
     * The raw status as received, kept even when error is null.
     */
    int code;
    
    /**
     * A code not listed in Error leaves error null; getCode still returns it, and getName
     * returns UNKNOWN.
     */
    public EmvException(int errorCode)
    {
        super();
        
        this.code = errorCode;
        // Example: new EmvException(-17) resolves to EC_ERR_INVALID_LEN_ARQC, and new
        // EmvException(0xA0) resolves to CKR_PIN_INCORRECT.
        this.error = Error.get(errorCode);
    }
    /**
     * Returns the error code
     * @return
     */
    public int getCode()
    {
        return this.code;
    }
    /**
     * Returns the error name
     * @return
     */
    public String getName()
    {
        // Example: code 4 gives UNKNOWN here, while getCode still returns 4.
        return (this.error != null) ? this.error.name() : "UNKNOWN";
    }
}
