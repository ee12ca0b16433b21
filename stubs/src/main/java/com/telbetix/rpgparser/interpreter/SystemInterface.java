/* Stand-in for jariko's SystemInterface, written from its callers in Jardis: where a program's DSPLY goes. */
package com.telbetix.rpgparser.interpreter;

public interface SystemInterface {

    void display(String value);
}
