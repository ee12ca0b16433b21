/*
 * Keeps an in-memory copy of an open document, with carriage returns removed, and applies each
 * client content change to it by turning the LSP line and character range into string offsets. A
 * change that is a pressed Enter triggers reformatting of the lines it touched. Those lines are
 * rewritten into fixed-column D and C spec layouts and sent back to the client as a
 * workspace/applyEdit request. With each change the editing status steps from None to StartEditing
 * to ContinueEditing, until restoreEditingStatus resets it. Every change also clears the
 * checking-syntax flag.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.jardis.core.lsp.handler.LspHandlersUtils;
import com.telbetix.jardis.core.lsp.model.ApplyWorkspaceEditParams;
import com.telbetix.jardis.core.lsp.model.Position;
import com.telbetix.jardis.core.lsp.model.Range;
import com.telbetix.jardis.core.lsp.model.TextEdit;
import com.telbetix.jardis.core.lsp.model.WorkspaceEdit;
import com.telbetix.jardis.jariko.lsp.model.CSpec;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class EditingDocument {

    public enum EditingStatus {
        None,
        StartEditing,
        ContinueEditing
    }

    private final String uri;
    private final StringBuilder source = new StringBuilder();

    private static final Logger LOGGER = LoggerFactory.getLogger(EditingDocument.class);

    /**
     * Matches a standalone D spec: a name, then S, then a length and optional decimals;
     * formatString rebuilds it in fixed columns.
     */
    private static final Pattern DSPEC_PATTERN = Pattern.compile("\\s*D\\s+(\\p{Graph}+)\\s+S\\s+(\\d+)(?:\\s+(\\d+))?");
    private static final Pattern FACTOR_PATTERN = Pattern.compile("((?:\\p{Print}|£)+)");
    /**
     * The opcode choices come from SnippetsMgr and match case-insensitively; the C spec patterns
     * below join them with factors made of printable characters or the pound sign.
     */
    private static final Pattern OPCODE_PATTERN = Pattern.compile("(" + new SnippetsMgr().getOpcodePatternsRegexp() + ")", Pattern.CASE_INSENSITIVE);
    private static final Pattern CSPEC_FACTOR1_OPCODE = Pattern.compile("\\s*C\\s+" + FACTOR_PATTERN + "\\s+" + OPCODE_PATTERN + "\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CSPEC_OPCODE_FACTOR2 = Pattern.compile("\\s*C\\s+" + OPCODE_PATTERN + "\\s+" + FACTOR_PATTERN + "\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CSPEC_FACTOR1_OPCODE_FACTOR2 = Pattern.compile("\\s*C\\s+" + FACTOR_PATTERN + "\\s+" + OPCODE_PATTERN + "\\s+" + FACTOR_PATTERN + "\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern CSPEC_OPCODE = Pattern.compile("\\s*C\\s+" + OPCODE_PATTERN + "\\s*", Pattern.CASE_INSENSITIVE);

    /**
     * Cleared on every content change; otherwise it is set only through setCheckingSyntax.
     */
    private boolean checkingSyntax = false;
    private EditingStatus editingStatus = EditingStatus.None;

    public EditingDocument(String uri, String source) {
        this.uri = uri;
        this.source.append(LspHandlersUtils.removeCarriageReturn(source));
    }

    public String getUri() {
        return uri;
    }

    /**
     * Returns the live buffer, so a caller's changes alter the document text directly.
     */
    public StringBuilder getSource() {
        return source;
    }

    public boolean isCheckingSyntax() {
        return checkingSyntax;
    }

    public void setCheckingSyntax(boolean checkingSyntax) {
        this.checkingSyntax = checkingSyntax;
    }

    public EditingStatus getEditingStatus() {
        return editingStatus;
    }

    /**
     * This is the only way back to None; content changes alone never leave ContinueEditing.
     */
    public void restoreEditingStatus() {
        editingStatus = EditingStatus.None;
    }

    /**
     * Steps the editing status, then applies the change. The reformat check runs only after the
     * source has been updated, so the line numbers it uses refer to the new text.
     */
    public void onTextDocumentContentChangeEvent(Context context, Range range, String newText) throws IOException {
        // 1) checkingSyntax

        checkingSyntax = false;

        switch (editingStatus) {
            case None:
                editingStatus = EditingStatus.StartEditing;
                break;
            case StartEditing:
                editingStatus = EditingStatus.ContinueEditing;
                break;
            default:
                break;
        }
        updateSource(range, newText, s -> {
            // Enter is detected as text that starts with a line feed and is otherwise whitespace,
            // such as "\n    " when the client adds indentation.
            boolean pressedEnter = s.indexOf("\n") == 0 && s.trim().equals("");
            boolean autoformatTrigger = pressedEnter;

            // Don't autoformat when writing on these characters
            if(!s.matches("[()<>'\"{}]")) { 
                if (autoformatTrigger) {
                    try {
                        if (s.contains("\n")) {
                            int numberOfLineFeed = (int) s.codePoints().filter(ch -> ch == '\n').count();
    
                            formatLines(context, range.getStart().getLine(), range.getStart().getLine() + numberOfLineFeed);
                        } else {
                            formatLines(context, range.getStart().getLine(), range.getEnd().getLine());
                        }
                    } catch (IOException e) {
                        // A Consumer cannot throw checked exceptions, so the IOException is
                        // rethrown unchecked.
                        throw new RuntimeException(e);
                    }
                }
            }
        });
    }

    public String formatLine(int line) {
        return formatString(getSource(line));
    }

    /**
     * Splitting with limit -1 keeps trailing empty lines, so the line after a final newline can be
     * reached. An index past the last line throws IndexOutOfBoundsException.
     */
    public String getSource(int line) {
        return Arrays.asList(getSource().toString().split("\n", -1)).get(line);
    }

    /**
     * When no pattern matches, the input comes back unchanged except that carriage returns are
     * removed.
     */
    public static String formatString(String string) {
        string = LspHandlersUtils.removeCarriageReturn(string);

        // D spec: name, size and optional decimals aligned to fixed columns
        Matcher m = DSPEC_PATTERN.matcher(string);
        if (m.matches()) {
            String variable = m.group(1);
            String size = m.group(2);
            String precision = m.group(3);

            StringBuilder sb = new StringBuilder();
            // Columns counted from 1: D at 6, the name padded to 16 at 8-23, S at 24, the length
            // right-aligned ending at 39, the decimals right-aligned ending at 42. A name longer
            // than 16 is not cut and pushes the later columns right.
            sb.append(String.format("%1$6s", "D")).append(" ");
            sb.append(String.format("%1$-16s", variable));
            sb.append("S");
            sb.append(String.format("%1$15s", size));
            if (precision != null) {
                sb.append(String.format("%1$3s", precision));
            }
            return sb.toString();
        }

        // Patterns are tried from the most fields to the fewest, and the first match wins. Missing
        // factors are passed as empty strings, and the CSpec result is prefixed with five spaces.
        m = CSPEC_FACTOR1_OPCODE_FACTOR2.matcher(string);
        if (m.matches()) {
            return "     " + new CSpec(m.group(1), m.group(2), m.group(3)).format();
        }
        m = CSPEC_FACTOR1_OPCODE.matcher(string);
        if (m.matches()) {
            return "     " + new CSpec(m.group(1), m.group(2), "").format();
        }
        m = CSPEC_OPCODE_FACTOR2.matcher(string);
        if (m.matches()) {
            return "     " + new CSpec("", m.group(1), m.group(2)).format();
        }
        m = CSPEC_OPCODE.matcher(string);
        if (m.matches()) {
            return "     " + new CSpec("", m.group(1), "").format();
        }

        return string;
    }

    /**
     * Both bounds are inclusive. Only lines whose formatted text differs get an edit, and each
     * edit replaces from column 0 to the longer of the old and new lengths, so the whole old line
     * is covered. The request is sent even when no line changed. The local source is not modified
     * here, and the client's reply is ignored.
     */
    public void formatLines(Context context, int start, int end) throws IOException {
        LOGGER.debug("formatLines - start: {}, end: {}", start, end);

        ApplyWorkspaceEditParams applyWorkspaceEditParams = new ApplyWorkspaceEditParams();
        WorkspaceEdit workspaceEdit = new WorkspaceEdit();
        applyWorkspaceEditParams.setEdit(workspaceEdit);
        Map<String, List<TextEdit>> changes = new HashMap<>();
        workspaceEdit.setChanges(changes);
        List<TextEdit> textEdits = new ArrayList<>();
        changes.put(uri, textEdits);

        for (int line = start; line <= end; line++) {
            String original = getSource(line);
            String formatted = formatLine(line);
            if (!original.equals(formatted)) {
                TextEdit textEdit = new TextEdit();
                textEdits.add(textEdit);
                textEdit.setNewText(formatted);
                textEdit.setRange(new Range(
                        new Position(line, 0),
                        new Position(line, Integer.max(original.length(), formatted.length()))));
            }
        }

        context.sendRequestMessage("workspace/applyEdit", applyWorkspaceEditParams, t -> {
        });
    }

    /**
     * Offsets come from the text before the change: each earlier line adds its length plus one for
     * its newline. For "ab\ncd", position (1,1) becomes 3 + 1 = 4, the 'd'. The bound on
     * lengths.size() stops the sum at the last line, so lines past the end add nothing.
     */
    private void updateSource(Range range, String newText, Consumer<String> afterReplace) {
        newText = LspHandlersUtils.removeCarriageReturn(newText);
        List<Integer> lengths = Arrays.stream(source.toString().split("\n", -1)).map(line -> line.length() + 1)
                .collect(Collectors.toList());

        int start = range.getStart().getCharacter();
        for (int line = 0; line < lengths.size() && line < range.getStart().getLine(); line++) {
            start += lengths.get(line);
        }

        int end = range.getEnd().getCharacter();
        for (int line = 0; line < lengths.size() && line < range.getEnd().getLine(); line++) {
            end += lengths.get(line);
        }

        LOGGER.debug("updateSource - range: {}, newText: {} ", range, newText);

        // Empty text is a plain deletion of the range. Otherwise the range is replaced, which is a
        // pure insert when start equals end.
        if (newText.equals("")) {
            source.delete(start, end);
            LOGGER.debug("updateSource - deleted: {}", source);
        } else {
            source.replace(start, end, newText);
            LOGGER.debug("updateSource - replaced: {}", source);
        }

        if (afterReplace != null)
            afterReplace.accept(newText);
    }

    /**
     * Replaces the range with the text reindented, so every line after a newline starts at the
     * range's start column.
     */
    void sendApplyEdit(Context context, Range range, String newText) throws IOException {
        sendApplyEdit(context, () -> {
            TextEdit textEdit = new TextEdit();
            textEdit.setNewText(indentText(range.getStart().getCharacter(), LspHandlersUtils.removeCarriageReturn(newText)));
            textEdit.setRange(range);
            return Collections.singletonList(textEdit);
        });
    }

    /**
     * Wraps the supplied edits in one applyEdit request for this document's URI; the reply is
     * ignored.
     */
    private void sendApplyEdit(Context context, Supplier<Collection<TextEdit>> textEditSupplier) throws IOException {
        ApplyWorkspaceEditParams applyWorkspaceEditParams = new ApplyWorkspaceEditParams();
        WorkspaceEdit workspaceEdit = new WorkspaceEdit();
        applyWorkspaceEditParams.setEdit(workspaceEdit);
        Map<String, List<TextEdit>> changes = new HashMap<>();
        workspaceEdit.setChanges(changes);
        List<TextEdit> textEdits = new ArrayList<>();
        changes.put(uri, textEdits);
        textEdits.addAll(textEditSupplier.get());

        context.sendRequestMessage("workspace/applyEdit", applyWorkspaceEditParams, t -> {
        });
    }

    /**
     * Each line, except trailing empty ones that split drops, is followed by a newline and then
     * character spaces: for character 4, "a\nb" becomes "a\n    b\n    ".
     */
    private String indentText(int character, String text) {
        StringBuilder sb = new StringBuilder();
        String[] lines = text.split("\\n");
        for (String line : lines) {
            sb.append(line);
            sb.append(addSpaceAfter(character, "\n"));
        }
        return sb.toString();
    }

    /**
     * Returns text followed by the given number of spaces; a count of zero or less adds none.
     */
    private String addSpaceAfter(int spaces, String text) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < spaces; i++) {
            sb.append(" ");
        }
        return text + sb;
    }
}
