/* Stand-in for jariko's JavaSystemInterface, written from its callers in Jardis: displays, finds RPG programs through its RpgSystem and Java programs in its packages. */
package com.telbetix.rpgparser.jvminterop;

import com.telbetix.rpgparser.interpreter.SystemInterface;
import com.telbetix.rpgparser.rpginterop.RpgSystem;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class JavaSystemInterface implements SystemInterface {

    private final List<String> javaInteropPackages = new ArrayList<>();
    private final RpgSystem rpgSystem = new RpgSystem();
    private Function2<String, PrintStream, Unit> onDisplay;

    @Override
    public void display(String value) {
        if (onDisplay != null) {
            onDisplay.invoke(value, System.out);
        } else {
            System.out.println(value);
        }
    }

    public void addJavaInteropPackage(String packageName) {
        javaInteropPackages.add(packageName);
    }

    public List<String> getJavaInteropPackages() {
        return javaInteropPackages;
    }

    public void setOnDisplay(Function2<String, PrintStream, Unit> onDisplay) {
        this.onDisplay = onDisplay;
    }

    public RpgSystem getRpgSystem() {
        return rpgSystem;
    }
}
