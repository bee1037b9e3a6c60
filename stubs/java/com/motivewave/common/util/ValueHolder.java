// Stand-in for the host platform's value holder used across tasks.
package com.motivewave.common.util;

public class ValueHolder extends Holder {}
