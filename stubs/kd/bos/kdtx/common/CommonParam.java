/*
 * Stand-in for the platform's parameters of an eventual-consistency call: values by name.
 */
package kd.bos.kdtx.common;

import java.util.HashMap;

public class CommonParam extends HashMap<String, Object> {
}
