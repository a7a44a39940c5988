// Stand-in for the platform's trace hints: how a span relates to the APM trace.
package kd.bos.dataentity.trace;

public enum EntityTraceHint {
	DIS_LINK_APM;

	public static EntityTraceHint getHintDisLinkAPM() {
		return DIS_LINK_APM;
	}
}
