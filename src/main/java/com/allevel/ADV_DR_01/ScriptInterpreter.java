/*
 * Interprets a script of assembly-like text instructions by moving a character offset, pos,
 * through the script string. indexLabels must run after script is assigned and before execute. It
 * records where each numbered label line starts, allocates the local variable bank and the call
 * stack, and resets the position. execute then matches mnemonics at pos and parses operands with
 * matchToken, readOperand and readValue, which all advance pos. Each instruction updates one of
 * three integer banks (local, global, system) or moves pos through jumpTo. Return offsets and
 * pushed values share one int stack indexed by sp, and text the loop does not recognise goes to
 * View_FLAME.
 */
package com.allevel.ADV_DR_01;

import android.util.Log;

// ADV 스크립트 명령어 인터프리터
public class ScriptInterpreter {

    /**
     * System variables, used for sv operands. They are allocated only in the constructor, so their
     * values survive indexLabels, which reallocates vars, labelAddrs and callStack.
     */
    public int[] sysVars;        // s_var
    /**
     * Global variables, used for gv operands. Like sysVars, they are allocated only in the
     * constructor and are kept across indexLabels calls.
     */
    public int[] globalVars;     // g_var
    /**
     * Local variables, used for v operands. indexLabels recreates them zero-filled on every call,
     * and they are null until the first call.
     */
    public int[] vars;           // var
    /**
     * Indexed by label number. Each entry is the character offset of the L that starts the label
     * line, so a label number with no label line keeps 0, the start of the script.
     */
    public int[] labelAddrs;     //모든 L0:~ 가 저장되어 있음
    /**
     * Holds the return offsets pushed by CALL, CCL, NCCL and BCL and the values pushed by PUSH.
     * indexLabels sizes it from stackSize and enterFunction gives it 96 entries.
     */
    public int[] callStack;      // 루틴 Call 스택

    /**
     * Sizes passed to the constructor. labelCount, varCount and stackSize only take effect when
     * indexLabels allocates its arrays.
     */
    public int labelCount, sysVarCount, varCount, globalVarCount, stackSize;
    /**
     * Jump targets below zero are not label numbers: jumpTo ignores NOT_FOUND and treats the next
     * three as marker searches. A script reaches them by writing the label operand as a negative
     * literal, for example JMP L-2 for JUMP_NEAR.
     */
    public final int NOT_FOUND=-1;
    public final int JUMP_NEAR=-2;
    public final int JUMP_FAR =-3;
    public final int JUMP_BACK=-4;

    /**
     * Label lines, operand terminators and marker searches all look for \r\n, so the text is
     * expected to use CRLF line endings.
     */
    public String script;        // ADV 스크립트 전체 텍스트
    /**
     * Character offset of the next text to interpret. Every parsing method advances it past the
     * text it consumed.
     */
    public int pos;
    /**
     * enterFunction clears bit 0 and indexLabels zeroes the whole value.
     */
    public int flags;
    /**
     * Index of the next free callStack slot. Pushes store at sp and then increment it, while RET
     * and POP decrement it first and then read.
     */
    public int sp;               // 콜 스택 포인터
    /**
     * Set at the start of execute and cleared only when pos reaches the end of the script. A true
     * result from execute therefore means the run was interrupted, not finished.
     */
    public boolean running;      // 실행 중 여부

    public String[] recentLogs ;  // 흔적
    // 에러 로그 출력
    public static void logError(String msg) {
        Log.e("ADV_SYSTEM", msg);
    }
    /**
     * Allocates only the system bank, the global bank and the 32-entry recentLogs array. Assign
     * script and call indexLabels before calling execute.
     */
    public ScriptInterpreter(int labelCount,int sysVarCount,int varCount,int globalVarCount,int stackSize){
        this.labelCount= labelCount;
        this.sysVarCount=sysVarCount;
        this.varCount=varCount;
        this.globalVarCount=globalVarCount;
        this.stackSize=stackSize;

        sysVars  = new int[this.sysVarCount];
        globalVars=new int[this.globalVarCount];

        recentLogs=new String[32];
    }

    // 연산자/명령어 다음값 파싱
    private int readOperand() {
        // Parses one operand that starts exactly at pos; no leading spaces are skipped. A v, gv or
        // sv prefix followed by a decimal index yields that variable's value. Otherwise the
        // operand is a decimal or 0x hexadecimal literal with an optional minus sign. The operand
        // ends at CRLF, a space or a comma. Examples: with vars[3] = 7, v3 followed by a comma
        // returns 7; -12 followed by a space returns -12; 0x10 followed by a comma returns 16.
        int result=0;
        boolean isNegative=false;
        // The prefix test ignores case, so V3 reads the same as v3. Testing v first is safe
        // because gv and sv start with other letters.
        if (script.regionMatches(true, pos, "v", 0, "v".length())) {
            pos += "v".length();
            for (int i = pos; i < script.length(); i++) {
                if (script.regionMatches(true, i, "\r\n", 0, 2) ||
                        script.charAt(i) == ' ' || script.charAt(i) == ',')
                {
                    try {
                        // If the index is not numeric, result stays 0, but pos still moves to the
                        // terminator, so the bad operand is consumed anyway.
                        result = vars[Integer.parseInt(script.substring(pos, i))];
                        pos = i;
                    } catch (NumberFormatException e) {}
                    pos = i;
                    return result;
                }
            }
            // If no terminator appears before the end of the script, 0 is returned and pos stays
            // just after the prefix.
            return result;
        }

        if (script.regionMatches(true, pos, "gv", 0, "gv".length())) {
            pos += "gv".length();
            for (int i = pos; i < script.length(); i++) {
                if (script.regionMatches(true, i, "\r\n", 0, 2) ||
                        script.charAt(i) == ' ' || script.charAt(i) == ',')
                {
                    try {
                        result = globalVars[Integer.parseInt(script.substring(pos, i))];
                        pos = i;
                    } catch (NumberFormatException e) {}
                    pos = i;
                    return result;
                }
            }
            return result;
        }

        if (script.regionMatches(true, pos, "sv", 0, "sv".length())) {
            pos += "sv".length();
            for (int i = pos; i < script.length(); i++) {
                if (script.regionMatches(true, i, "\r\n", 0, 2) ||
                        script.charAt(i) == ' ' || script.charAt(i) == ',')
                {
                    try {
                        result = sysVars[Integer.parseInt(script.substring(pos, i))];
                        pos = i;
                    } catch (NumberFormatException e) {}
                    pos = i;
                    return result;
                }
            }
            return result;
        }

        // 숫자 리터럴 (음수, 0x 16진수 포함)
        if(script.charAt(pos)=='-'){
            isNegative=true;
            pos++;
        }
        // Any character other than a digit returns 0 here and is not consumed; only the minus
        // sign, if there was one, has been read.
        if(script.charAt(pos)<'0' || script.charAt(pos)>'9') return 0;
        // Only a lowercase x marks hexadecimal. The digits between the x and the terminator are
        // parsed in base 16.
        if(script.charAt(pos)=='0' && script.charAt(pos+1)=='x') {
            pos+=2;
            for (int i = pos; i < script.length(); i++) {
                if (script.regionMatches(true, i, "\r\n", 0, 2) ||
                        script.charAt(i) == ' ' || script.charAt(i) == ',') {
                    try {
                        result =Integer.parseInt(script.substring(pos, i),16);
                        if(isNegative) result*=-1;
                        pos = i;
                    } catch (NumberFormatException e) {}
                    // If the parse fails on this path, pos stays just after the 0x instead of
                    // moving to the terminator.
                    return result;
                }
            }
            return result;
        }
        // The search starts one past the first digit, which has already been checked. If no
        // terminator follows before the end of the script, 0 is returned and pos does not move.
        for (int i = pos+1; i < script.length(); i++) {
            if (script.regionMatches(true, i, "\r\n", 0, 2) ||
                    script.charAt(i) == ' ' || script.charAt(i) == ',') {
                try {
                    result =Integer.parseInt(script.substring(pos, i));
                    if(isNegative) result*=-1;
                    pos = i;
                } catch (NumberFormatException e) {}
                break;
            }
        }
        return result;
    }

    // pos 위치에서 v을 만나면 값을 읽고, sv을 만나면 값을 읽음
    int readValue() {

        // Reads a value anywhere in the current operand. matchToken skips ahead to a gv, sv or v
        // prefix but stops at a comma or line end. gv and sv are tried before v so that the v
        // inside them is not taken as a local variable. The prefix must be followed by a literal
        // index, which readOperand parses. Example: with globalVars[2] = 9, a space then gv2 then
        // a comma returns 9.
        if (matchToken("gv")) {
            return globalVars[readOperand()];
        }
        if (matchToken("sv")) {
            return sysVars[readOperand()];
        }
        if (matchToken("v")) {
            return vars[readOperand()];
        }
        // 줄 끝까지 숫자 리터럴 탐색
        for (int i = pos; i < script.length(); i++) {
            if(script.regionMatches(true, i,"\r\n", 0, 2)) break;
            if (script.charAt(i) == '-' ||
                    (script.charAt(i) >= '0' && script.charAt(i) <= '9'))
            {
                pos = i;
                return readOperand();
            }
        }
        // -1 means no value was found. The conditional handlers and CLR skip their instruction on
        // -1, so an operand whose value really is -1 takes that path too.
        return -1;
    }

    // 모든 L0:를 찾아서 인덱싱
    public void indexLabels(int nowLabel) {// 변경된 라벨 번호를 받음
        // Reallocates labelAddrs, vars and callStack and resets sp, pos and flags, so earlier
        // local variables and stack contents are lost. sysVars and globalVars are not touched.
        labelAddrs=new int[labelCount];
        vars =new int[varCount];
        callStack=new int[stackSize];
        sp=0; pos = 0; flags=0;
        // Counts recognised label lines so that garbage collection can be requested every 500
        // labels during a long scan.
        int gc=0;
        for (int i = 0; i < script.length(); i++) {
            // A label line is an uppercase L, a number, then a colon and CRLF starting within five
            // characters of the L, which allows at most four digits. Any other L, such as the one
            // in LD, is checked and rejected. Example: L12: followed by CRLF at offset 40 stores
            // 40 in labelAddrs[12].
            if (script.charAt(i) == 'L') {
                int len=script.length();
                if(len>i+6) len=i+6;
                n:for (int k = (i + 1); k < len; k++) {
                    if(script.regionMatches(true, k, ":\r\n", 0, 3)) {
                        try {
                            int labelNum = Integer.parseInt(script.substring(i+1, k));
                            // Negative numbers are skipped. A label number must be below
                            // labelCount, or the store throws ArrayIndexOutOfBoundsException.
                            if(labelNum>=0)labelAddrs[labelNum] = i;
                            // Moves the scan to the newline character, so the loop increment
                            // continues on the line after the label.
                            i = k + 2;
                        }catch (NumberFormatException e) {}
                        gc++;
                        if(gc%500==0)System.gc();
                        break n;
                    }
                }
            }
        }
        System.gc(); // 명시적으로 GC를 호출
        // nowLabel counts from one: 0 starts at the beginning of the script, and n resumes at
        // label n-1. Example: nowLabel 3 sets pos to labelAddrs[2].
        if (nowLabel != 0) {
            pos = labelAddrs[nowLabel - 1];
        }
    }
    // '로 감싸진 문자열 읽기
    String readQuotedString() {
        // matchToken finds the opening quote within the current operand. The text up to the next
        // quote is returned, and pos moves past the closing quote. A space, comma or line end
        // before the closing quote returns null, so quoted text cannot contain those characters.
        // Example: 'abc' returns abc.
        if(matchToken("'")) {
            int str_start=pos;
            for (int i = pos; i < script.length(); i++) {
                if(script.regionMatches(true, i,"\r\n", 0, 2) ||
                        script.charAt(i) == ' ' || script.charAt(i) == ',')
                    return null;
                if(script.regionMatches(true, i,"'", 0, "'".length())) {
                    pos=i+1;
                    return script.substring(str_start,i);
                }
            }
        }
        return null;
    }
    // label번호로 들어감
    public void enterFunction(int labelIdx) {
        // Starts execution at a label given by its zero-based number, unlike indexLabels, which
        // counts from one. The call stack is replaced with a fresh 96-entry array and bit 0 of
        // flags is cleared.
        callStack=new int[96];
        pos = labelAddrs[labelIdx];
        flags &= ~1;
    }

    // 현재 위치에서 token이 있는지 검사하고, 있으면 token 뒤로 이동
    // 줄 끝이나 쉼표를 만나면 중단 (token이 그것으로 시작하는 경우 제외)
    boolean matchToken(String token) {
        // The scan limit keeps the whole token inside the script for regionMatches. Matching
        // ignores case and skips any other characters, so the token l also finds the L in a space
        // followed by L5. Stopping at CRLF or a comma keeps the search inside the current operand,
        // unless the token itself starts with one of them, as the comma and comma-l tokens do. On
        // false, pos is unchanged.
        int scan_end=script.length()-(token.length()-1);

        for(int i=pos;i<scan_end;i++){
            if(script.regionMatches(true, i,"\r\n", 0, 2)
                    && !token.regionMatches(true, 0, "\r\n", 0, 2)) return false;
            if(script.charAt(i) == ','
                    && !token.regionMatches(true, 0, ",", 0,",".length())) return false;
            if(script.regionMatches(true, i, token, 0, token.length())){
                pos=i+token.length();
                return true;
            }
        }
        return false;
    }
    void jumpTo(int jump_to) {// JUMP*
        // Handles the target in three ways: NOT_FOUND does nothing, the three negative codes
        // search for marker lines, and any other value is a label number looked up in labelAddrs.
        if(jump_to==NOT_FOUND)return;
        if(jump_to==JUMP_NEAR){
            int oldPos=pos;
            // Looks for the next NEAR: line within 512 lines. If there is none, the last offset of
            // the script is used as the limit instead.
            if(!seekForward("NEAR:\r\n")) {
                String mg="ADR:"+pos+" Script_JAMP_FUNC not Found NEAR";
                recordDebug(mg);
                pos = script.length()-1;
            }
            int nearPos=pos;
            int nearLabel=0;
            boolean found=false;
            // 원래 위치부터 가장 가까운 라벨 탐색
            for(int i=oldPos;i<script.length(); i++) {
                if (script.charAt(i) == 'L') {
                    nearLabel = i;
                    int len = script.length();
                    if (len > i + 6) len = i + 6;
                    for (int k = (i + 1); k < len; k++) {
                        if (script.regionMatches(true, k, ":\r\n", 0, 3)) {
                            try {
                                Integer.parseInt(script.substring(i + 1, k));
                                pos = nearLabel;
                                i = k + 2;
                                found=true;
                            } catch (NumberFormatException e) {
                            }
                            break;
                        }
                    }
                    if(found){break;
                    }
                }
            }
            // Keeps whichever target comes first. Example: starting at 100 with the NEAR marker
            // ending at 300, a label at 200 gives pos 200, while a label at 400 gives pos 300,
            // just past the marker. If no label was found, pos already equals nearPos and the else
            // branch only logs.
            if(pos>nearPos){
                pos=nearPos;
            }else{
                String mg="ADR:"+pos+" Script_JAMP_FUNC NEAR to LABEL";
                recordDebug(mg);
            }
            return;
        }
        if(jump_to==JUMP_FAR){
            // On success, pos lands just after the FAR: line. On failure, pos is unchanged, so
            // execution continues after the jump instruction.
            if(!seekForward("FAR:\r\n")) {
                String mg="ADR:"+pos+" Script_JAMP_FUNC not Found FAR to NOP";
                recordDebug(mg);
            }
            return;
        }
        if(jump_to==JUMP_BACK){
            // Searches backward from just before pos for the nearest BACK: line within 512 lines.
            // If none is found, execution continues in place, as for FAR.
            if(!seekBackward("BACK:\r\n"))
            {
                String mg="ADR:"+pos+" Script_JAMP_FUNC not Found BACK to NOP";
                recordDebug(mg);
            }
            return;
        }
        // A label number with no label line reads 0 here, which restarts execution at the
        // beginning of the script.
        pos = labelAddrs[jump_to];
    }
    // 스크립트 실행
    public boolean execute(){
        // Runs instructions until the end of the script or until View_FLAME signals a stop. Each
        // pass first polls View_FLAME.pollState: -1 returns with running still true, 0 polls again
        // without consuming text, and any other value lets one instruction run. Mnemonics are
        // recognised, ignoring case, only exactly at pos. Each handler advances pos past its
        // operands before looping.
        running = true;
        int script_len=script.length();
        while( pos < script.length()) {
            switch (View_FLAME.pollState()) {
                case -1: return running;
                case 0: continue;
                default: break;
            }
            // Syntax is LD dest,value. A prefix and a literal index select the destination;
            // readValue reads the source. Example: LD v2,gv5 copies globalVars[5] into vars[2].
            if(script.regionMatches(true, pos, "LD", 0, "LD".length())){
                pos+="LD".length();
                // gv and sv are tested before v in every handler because matchToken with v would
                // also match the v inside gv or sv.
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        globalVars[idx] =readValue();
                        String mg="ADR:"+pos+" LD g_var["+idx+"]="+globalVars[idx];
                        recordDebug(mg);
                    }
                    // If the comma is missing, the instruction is dropped after its destination
                    // index has been read.
                    continue;
                }
                if(matchToken("sv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        sysVars[idx] =readValue();
                        String mg="ADR:"+pos+" LD s_var["+idx+"]="+sysVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("v")) {
                    int idx=readOperand();
                    if(matchToken(",")) {
                        vars[idx] = readValue();
                        String mg="ADR:"+pos+" LD var["+idx+"]="+vars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                continue;
            }
            // CCL
            if(script.regionMatches(true, pos, "CCL", 0, "CCL".length())) {
                pos+="CCL".length();
                int p0_idx=readValue();
                if(p0_idx==-1) continue;
                if(matchToken(",")) {
                    int p1_idx = readValue();
                    if(p1_idx==-1)continue;
                    if(matchToken(",l")) {
                        int l0 = readOperand();
                        String mg="ADR:"+pos+" CCL P0:"+p0_idx+" P1:"+p1_idx+" L0:"+l0;
                        recordDebug(mg);
                        if (p0_idx == p1_idx) {
                            callStack[(sp++)] = pos;
                            jumpTo(l0);
                        }
                    }
                }
                continue;
            }
            // CJP
            if(script.regionMatches(true, pos, "CJP", 0, "CJP".length())) {
                pos+="CJP".length();
                int p0_idx=readValue();
                if(p0_idx==-1) continue;
                if(matchToken(",")) {
                    int p1_idx = readValue();
                    if(p1_idx==-1) continue;
                    if(matchToken(",l")) {
                        int l0 = readOperand();
                        String mg="ADR:"+pos+" CJP P0:"+p0_idx+" P1:"+p1_idx+" L0:"+l0;
                        recordDebug(mg);
                        if (p0_idx == p1_idx) {
                            jumpTo(l0);
                        }
                    }
                }
                continue;
            }
            // NCCL
            if(script.regionMatches(true, pos, "NCCL", 0, "NCCL".length())) {
                pos+="NCCL".length();
                int p0_idx=readValue();
                if(p0_idx==-1) continue;
                if(matchToken(",")) {
                    int p1_idx = readValue();
                    if(p1_idx==-1)continue;
                    if(matchToken(",l")) {
                        int l0 = readOperand();
                        String mg="ADR:"+pos+" CCL P0:"+p0_idx+" P1:"+p1_idx+" L0:"+l0;
                        recordDebug(mg);
                        if (p0_idx != p1_idx) {
                            callStack[(sp++)] = pos;
                            jumpTo(l0);
                        }
                    }
                }
                continue;
            }
            // NCJP
            if(script.regionMatches(true, pos, "NCJP", 0, "NCJP".length())) {
                pos+="NCJP".length();
                int p0_idx=readValue();
                if(p0_idx==-1) continue;
                if(matchToken(",")) {
                    int p1_idx = readValue();
                    if(p1_idx==-1)continue;
                    if(matchToken(",l")) {
                        int l0 = readOperand();
                        String mg="ADR:"+pos+" CJP P0:"+p0_idx+" P1:"+p1_idx+" L0:"+l0;
                        recordDebug(mg);
                        if (p0_idx != p1_idx) {
                            jumpTo(l0);
                        }
                    }
                }
                continue;
            }
            // JMP
            if(script.regionMatches(true, pos, "JMP", 0, "JMP".length())) {
                pos+="JMP".length();
                if(matchToken("l")) {
                    int l_idx=readOperand();
                    String mg="ADR:"+pos+" JMP L"+l_idx;
                    recordDebug(mg);
                    jumpTo(l_idx);
                }
                continue;
            }
            // BIT
            if(script.regionMatches(true, pos, "BIT", 0, "BIT".length())) {
                pos+="BIT".length();
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        int p0=readValue();
                        if(matchToken(",")){
                            int onOff=readValue();
                            int bitmask=1<<p0;
                            globalVars[idx]=(globalVars[idx]&~bitmask);
                            if(onOff!=0)globalVars[idx]=(globalVars[idx]|bitmask);
                            String mg="ADR:"+pos+" BIT g_var["+idx+"]="+globalVars[idx];
                            recordDebug(mg);
                        }
                    }
                    continue;
                }
                if(matchToken("sv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        int p0=readValue();
                        if(matchToken(",")){
                            int onOff=readValue();
                            int bitmask=1<<p0;
                            sysVars[idx]=(sysVars[idx]&~bitmask);
                            if(onOff!=0)sysVars[idx]=(sysVars[idx]|bitmask);
                            String mg="ADR:"+pos+" BIT s_var["+idx+"]="+sysVars[idx];
                            recordDebug(mg);
                        }
                    }
                    continue;
                }
                if(matchToken("v")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        int p0=readValue();
                        if(matchToken(",")){
                            int onOff=readValue();
                            int bitmask=1<<p0;
                            vars[idx]=(vars[idx]&~bitmask);
                            if(onOff!=0)vars[idx]=(vars[idx]|bitmask);
                            String mg="ADR:"+pos+" BIT var["+idx+"]="+vars[idx];
                            recordDebug(mg);
                        }
                    }
                    continue;
                }
                continue;
            }
            // RET
            if(script.regionMatches(true, pos, "RET", 0, "RET".length())) {
                // pos is not moved past RET because the popped offset replaces it. That offset
                // points just after the calling instruction's label operand, so execution resumes
                // at the text that follows the call.
                sp--;
                String mg="ADR:"+pos+" RET to"+callStack[sp];
                recordDebug(mg);
                pos=callStack[sp];
                continue;
            }
            // CALL
            if(script.regionMatches(true, pos, "CALL", 0, "CALL".length())) {
                // Pushes the offset right after the label operand, then jumps. A negative marker
                // code also pushes a return address.
                pos+="CALL".length();
                if(matchToken("l")) {
                    int l_idx=readOperand();
                    callStack[(sp++)] = pos;
                    String mg="ADR:"+pos+" CALL L" + l_idx+"st_pt"+sp;
                    recordDebug(mg);
                    jumpTo(l_idx);
                }
                continue;
            }
            // BCL
            if(script.regionMatches(true, pos, "BCL", 0, "BCL".length())){
                // Syntax is BCL value,bit,Ln, a call decided by a bit test. A bit number below 32
                // calls when that bit is clear; 32 or more has 32 subtracted and calls when that
                // bit is set. Example: with value 8 (bit 3 set), bit 3 does not call, while bit 35
                // does.
                pos+="BCL".length();
                int p0_idx = readValue();
                if(p0_idx == -1)continue;
                if(matchToken(",")){
                    int p1_idx=readValue();
                    if(p1_idx==-1)continue;
                    if(matchToken(",l")){
                        int l0 = readOperand();
                        String mg="ADR:"+pos+" BCL P0:"+p0_idx+" P1:"+p1_idx+" L0:"+l0;
                        recordDebug(mg);
                        if(p1_idx>=32) {
                            p1_idx -= 32;
                            if ((p0_idx & (1<<p1_idx)) != 0) {
                                callStack[(sp++)] = pos;
                                jumpTo(l0);
                            }
                            continue;
                        }
                        if((p0_idx & (1<<p1_idx)) == 0){
                            callStack[(sp++)] = pos;
                            jumpTo(l0);
                        }
                    }
                }
                continue;
            }
            // BJP
            if(script.regionMatches(true, pos, "BJP", 0, "BJP".length())) {
                // Uses the same bit test as BCL but jumps without pushing a return address.
                pos+="BJP".length();
                int p0_idx=readValue();
                if(p0_idx==-1)continue;
                if(matchToken(",")) {
                    int p1_idx = readValue();
                    if(p1_idx==-1)continue;
                    if(matchToken(",l")) {
                        int l0 = readOperand();
                        String mg="ADR:"+pos+" BJP P0:"+p0_idx+" P1:"+p1_idx+" L0:"+l0;
                        recordDebug(mg);
                        if(p1_idx>=32) {
                            p1_idx -= 32;
                            if ((p0_idx & (1<<p1_idx)) != 0) {
                                jumpTo(l0);
                            }
                            continue;
                        }
                        if ((p0_idx & (1<<p1_idx)) == 0) {
                            jumpTo(l0);
                        }
                    }
                }
                continue;
            }
            // CHK
            if(script.regionMatches(true, pos, "CHK", 0, "CHK".length())) {
                // Syntax is CHK a,b,Lx,Ly,op. It jumps to Lx when a op b holds and to Ly
                // otherwise, where op is ==, <=, >=, < or >. Without the trailing comma or a known
                // operator, no jump happens. Example: with a = 4, b = 5 and op <=, it jumps to Lx.
                pos+="CHK".length();
                int p0_idx=readValue();
                if(p0_idx==-1)continue;
                if(matchToken(",")) {
                    int p1_idx = readValue();
                    if(p1_idx==-1)continue;
                    if(matchToken(",l")) {
                        int l0 = readOperand();
                        int l1=NOT_FOUND;
                        if(matchToken(",l")) {
                            l1 = readOperand();
                            if(matchToken(",")) {
                                String mg = "ADR:" + pos + " CHK P0:" + p0_idx + " P1:" + p1_idx + " L0:" + l0+ " L1:" + l1;
                                recordDebug(mg);
                                // The two-character operators are tried before < and > because
                                // matchToken with < would also match the start of <= and leave the
                                // = unread.
                                if (matchToken("==")){
                                    if (p0_idx == p1_idx) jumpTo(l0);
                                    else jumpTo(l1);
                                }else if (matchToken("<=")){
                                    if (p0_idx <= p1_idx) jumpTo(l0);
                                    else jumpTo(l1);
                                }else if (matchToken(">=")){
                                    if (p0_idx >= p1_idx) jumpTo(l0);
                                    else jumpTo(l1);
                                }else if (matchToken("<")){
                                    if (p0_idx < p1_idx)jumpTo(l0);
                                    else jumpTo(l1);
                                }else if (matchToken(">")){
                                    if (p0_idx > p1_idx)jumpTo(l0);
                                    else jumpTo(l1);
                                }
                            }
                        }
                    }
                }
                continue;
            }
            // ADD
            if(script.regionMatches(true, pos, "ADD", 0, "ADD".length())) {
                // Syntax is ADD dest,value; the result of readValue is added to the destination.
                // The sv branch updates without logging. SUB, MUL, DIV and MOD below use the same
                // layout.
                pos+="ADD".length();
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        globalVars[idx] += readValue();
                        String mg="ADR:"+pos+" ADD g_var["+idx+"]="+globalVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("sv")){ int idx=readOperand(); if(matchToken(",")) sysVars[idx] += readValue(); continue; }
                if(matchToken("v")) {
                    int idx=readOperand();
                    if(matchToken(",")) {
                        vars[idx] += readValue();
                        String mg="ADR:"+pos+" ADD var["+idx+"]="+vars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                continue;
            }
            // SUB
            if(script.regionMatches(true, pos, "SUB", 0, "SUB".length())) {
                // Subtracts the result of readValue from the destination; the sv branch does not
                // log.
                pos+="SUB".length();
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        globalVars[idx] -= readValue();
                        String mg="ADR:"+pos+" SUB g_var["+idx+"]="+globalVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("sv")){ int idx=readOperand(); if(matchToken(",")) sysVars[idx] -= readValue(); continue; }
                if(matchToken("v")) {
                    int idx=readOperand();
                    if(matchToken(",")) {
                        vars[idx] -= readValue();
                        String mg="ADR:"+pos+" SUB var["+idx+"]="+vars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                continue;
            }
            // MUL
            if(script.regionMatches(true, pos, "MUL", 0, "MUL".length())) {
                // Multiplies the destination by the value. The int result wraps on overflow, as
                // Java arithmetic does.
                pos+="MUL".length();
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        globalVars[idx] *= readValue();
                        String mg="ADR:"+pos+" MUL g_var["+idx+"]="+globalVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("sv")){ int idx=readOperand(); if(matchToken(",")) sysVars[idx] *= readValue(); continue; }
                if(matchToken("v")) {
                    int idx=readOperand();
                    if(matchToken(",")) {
                        vars[idx] *= readValue();
                        String mg="ADR:"+pos+" MUL var["+idx+"]="+vars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                continue;
            }
            // DIV
            if(script.regionMatches(true, pos, "DIV", 0, "DIV".length())) {
                // Integer division that truncates toward zero. A zero divisor throws
                // ArithmeticException, which propagates out of execute.
                pos+="DIV".length();
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        globalVars[idx] /= readValue();
                        String mg="ADR:"+pos+" DIV g_var["+idx+"]="+globalVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("sv")){ int idx=readOperand(); if(matchToken(",")) sysVars[idx] /= readValue(); continue; }
                if(matchToken("v")) {
                    int idx=readOperand();
                    if(matchToken(",")) {
                        vars[idx] /= readValue();
                        String mg="ADR:"+pos+" DIV var["+idx+"]="+vars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                continue;
            }
            // MOD
            if(script.regionMatches(true, pos, "MOD", 0, "MOD".length())) {
                // Java's remainder takes the sign of the dividend, so -7 MOD 3 leaves -1.
                pos+="MOD".length();
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        globalVars[idx] %= readValue();
                        String mg="ADR:"+pos+" MOD g_var["+idx+"]="+globalVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("sv")){ int idx=readOperand(); if(matchToken(",")) sysVars[idx] %= readValue(); continue; }
                if(matchToken("v")) {
                    int idx=readOperand();
                    if(matchToken(",")) {
                        vars[idx] %= readValue();
                        String mg="ADR:"+pos+" MOD var["+idx+"]="+vars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                continue;
            }
            // BAND
            if(script.regionMatches(true, pos, "BAND", 0, "BAND".length())) {
                // Bitwise AND into the destination. Unlike the arithmetic group, the sv branch
                // here also logs.
                pos+="BAND".length();
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        globalVars[idx] &= readValue();
                        String mg="ADR:"+pos+" BAND g_var["+idx+"]="+globalVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("sv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        sysVars[idx] &= readValue();
                        String mg="ADR:"+pos+" BAND s_var["+idx+"]="+sysVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("v")) {
                    int idx=readOperand();
                    if(matchToken(",")) {
                        vars[idx] &= readValue();
                        String mg="ADR:"+pos+" BAND var["+idx+"]="+vars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                continue;
            }
            // BOR
            if(script.regionMatches(true, pos, "BOR", 0, "BOR".length())) {
                // Bitwise OR into the destination, laid out like BAND.
                pos+="BOR".length();
                if(matchToken("gv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        globalVars[idx] |= readValue();
                        String mg="ADR:"+pos+" BOR g_var["+idx+"]="+globalVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("sv")){
                    int idx=readOperand();
                    if(matchToken(",")){
                        sysVars[idx] |= readValue();
                        String mg="ADR:"+pos+" BOR s_var["+idx+"]="+sysVars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                if(matchToken("v")) {
                    int idx=readOperand();
                    if(matchToken(",")) {
                        vars[idx] |= readValue();
                        String mg="ADR:"+pos+" BOR var["+idx+"]="+vars[idx];
                        recordDebug(mg);
                    }
                    continue;
                }
                continue;
            }
            // CLR
            if(script.regionMatches(true, pos, "CLR", 0, "CLR".length())) {
                // Syntax is CLR start,end,value. It fills vars from start to end inclusive with
                // value and touches only the local bank. Example: CLR 2,4,0 zeroes vars[2],
                // vars[3] and vars[4]; an end below start writes nothing.
                pos+="CLR".length();
                int p0_idx_s=readValue();
                if(p0_idx_s==-1) continue;
                if(matchToken(",")) {
                    int p1_idx_e = readValue();
                    if(p1_idx_e==-1 && p1_idx_e<p0_idx_s) continue;
                    if(matchToken(",")) {
                        int p2_set = readValue();
                        if(p2_set==-1)continue;
                        for (int k = p0_idx_s; k < p1_idx_e+1; k++) {
                            vars[k] = p2_set;
                        }
                    }
                }
                continue;
            }
            // SPS
            if(script.regionMatches(true, pos, "SPS", 0, "SPS".length())) {
                // Overwrites sp with the operand value, so later pushes and pops start from that
                // slot.
                pos+="SPS".length();
                sp=readValue();
                String mg="ADR:"+pos+" SPS "+sp;
                recordDebug(mg);
                continue;
            }
            // SPL
            if(script.regionMatches(true, pos, "SPL", 0, "SPL".length())) {
                // Copies sp into vars[0], where a later SPS v0 can read it back.
                pos+="SPL".length();
                vars[0]=sp;
                String mg="ADR:"+pos+" SPL";
                recordDebug(mg);
                continue;
            }
            // PUSH
            if(script.regionMatches(true, pos, "PUSH", 0, "PUSH".length())) {
                // With an l operand, the label's character offset is pushed, so a later RET jumps
                // to that label. Otherwise the result of readValue is pushed.
                pos+="PUSH".length();
                int val=0;
                if(matchToken("l")){
                    val=labelAddrs[readOperand()];
                }else {
                    val=readValue();
                }
                callStack[(sp++)] =val;
                String mg="ADR:"+pos+" PUSH "+val;
                recordDebug(mg);
                continue;
            }
            // POP
            if(script.regionMatches(true, pos, "POP", 0, "POP".length())) {
                // sp is decremented before the destination is parsed, so the slot is consumed even
                // when no gv, sv or v destination follows.
                pos+="POP".length();
                sp--;
                if(matchToken("gv")){
                    int idx=readOperand();
                    globalVars[idx] =callStack[sp];
                    String mg="ADR:"+pos+" POP g_var["+idx+"]="+globalVars[idx];
                    recordDebug(mg);
                    continue;
                }
                if(matchToken("sv")){
                    int idx=readOperand();
                    sysVars[idx] =callStack[sp];
                    String mg="ADR:"+pos+" POP s_var["+idx+"]="+sysVars[idx];
                    recordDebug(mg);
                    continue;
                }
                if(matchToken("v")) {
                    int idx=readOperand();
                    vars[idx] =callStack[sp];
                    String mg="ADR:"+pos+" POP var["+idx+"]="+vars[idx];
                    recordDebug(mg);
                    continue;
                }
                continue;
            }
            // 그 외 명령은 화면 쪽에서 처리
            switch (View_FLAME.handleOtherCommand()) {
                case -1: return running;
                case 0:break;
                default:
                    pos++;
                    break;
            }
            continue;
        }
        // Reached only when pos passes the end of the script, so a false result means the script
        // finished.
        running=false;
        return running;
    }
    // 현재 위치에서 str이 있는지 검사
    boolean seekForward(String str) {
        // Case-insensitive search starting at pos. On success, pos moves just past the match; on
        // failure, it stays where it was. The search gives up after 512 line breaks, so a missing
        // marker does not scan the rest of a long script.
        int start_pos=pos;
        int b_count=0;
        int scan_end=script.length()- (str.length()-1);

        for(int i=start_pos;i<scan_end;i++){
            if(script.regionMatches(true,i,str, 0, str.length())){
                pos=i;
                pos += str.length();
                return true;
            }
            if(script.regionMatches(true, i,"\r\n", 0, 2)){
                b_count++;
            }
            if(b_count>=512) return false;
        }
        return false;
    }
    // 현재 위치에서 str이 있는지 역 검사
    boolean seekBackward(String str) {
        // Mirror of seekForward that starts one character before pos and moves toward offset 0. A
        // match still leaves pos just past the found text, that is, after the BACK: line. At pos 0
        // there is nothing behind, so false is returned at once.
        if(pos-1 <0)return false;
        int start_pos=pos-1;
        int b_count=0;
        int scan_end=0;

        for(int i=start_pos;i>=scan_end;i--){
            if(script.regionMatches(true,i,str, 0, str.length())){
                pos=i;
                pos += str.length();
                return true;
            }
            if(script.regionMatches(true, i,"\r\n", 0, 2)){
                b_count++;
            }
            if(b_count>=512) return false;
        }
        return false;
    }

    /**
     * Callers build each message from ADR: and the value of pos after the instruction's operands,
     * followed by the mnemonic and the values involved.
     */
    private void recordDebug(String msg) {
        if ((View_FLAME.debugEnabled & 1) != 0) { // 로그 기록 SW 1(bit0)
            // Post-increment then mask keeps the index in 0 to 7, so logBuffer needs at least
            // eight slots and the oldest entry is overwritten. Only active while bit 0 of
            // debugEnabled is set.
            View_FLAME.logBuffer[View_FLAME.logIndex++] = msg; // 최근 로그 링버퍼
            View_FLAME.logIndex &= 7;                   // 인덱스 관리 (0~7)
            // Each entry is also written to the Android error log, prefixed with the current free
            // heap size in bytes from Runtime.freeMemory.
            logError( "MEM:" + Runtime.getRuntime().freeMemory() + " " + msg);
        }
    }
}
