package cn.alnetec.reColorfulMap.utils.VaultConnect;

/** Marks a definite rejection of an economy transaction. */
public final class TransactionRejectedException extends IllegalStateException {
    /** Creates a rejection with the given reason. */
    public TransactionRejectedException(String message) { super(message); }
}
