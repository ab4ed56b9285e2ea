package Svc.Jewel.Objects;

/**
 * An operation of a worksheet as the repairs spreadsheet lists it: the name of its type and its
 * comment.
 */
public class OperationToReport {
	private final String mstrType;
	private final String mstrComment;

	public OperationToReport(String pstrType, String pstrComment) {
		mstrType = pstrType;
		mstrComment = pstrComment;
	}

	public String getType() {
		return mstrType;
	}

	public String getComment() {
		return mstrComment;
	}
}
