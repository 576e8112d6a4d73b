/*
 * Abstracts how javax.script engines are created for TCJS evaluation.
 */
package com.hcl.xtools.transform.tcjs.api;

import javax.script.ScriptEngine;

public interface IJSEngineFactory {
    ScriptEngine createJSEngine();
}
