/*
 * A lazily created shared factory that hands out Nashorn script engines, setting the nashorn.args
 * system property to --language=es6 before each engine is created so that ES6 syntax is requested.
 */
package com.hcl.xtools.transform.tcjs.impl;

import com.hcl.xtools.transform.tcjs.api.IJSEngineFactory;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineFactory;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

public class JSEngineFactory
implements IJSEngineFactory
{
final ScriptEngineFactory sef = new NashornScriptEngineFactory();

static JSEngineFactory INSTANCE;

JSEngineFactory() {}

public static JSEngineFactory getInstance()
{
if (INSTANCE == null) {
INSTANCE = new JSEngineFactory();
}
return INSTANCE;
}

public ScriptEngine createJSEngine() {
		// The property is JVM-wide, so it also applies to other Nashorn engines created in this
		// process afterwards.
		System.setProperty("nashorn.args", "--language=es6");
		return this.sef.getScriptEngine();
	}
}
