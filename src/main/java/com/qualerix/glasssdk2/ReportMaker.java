/*
 * Turns Android key and motion events into fixed-size byte reports whose first byte is a report
 * ID: 1 for keyboard, 2 for mouse, 3 for joystick and 4 for touch. Each make method zeroes its own
 * buffer with reset, writes the ID and the fields the event maps to, and returns that same buffer.
 * A returned array is therefore overwritten by the next call of the same method and must be sent
 * or copied before then. Key codes become the HID usage values declared as constants here,
 * joystick keys become a hat direction and button bits, and touch pointers become up to five
 * scaled contacts. Only the touch path keeps state across calls: a running counter written into
 * every touch report.
 */
package com.qualerix.glasssdk2;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * All key constants are instance fields, so they are read through a ReportMaker object, and each
 * instance owns its own four buffers and its own touch counter.
 */
public class ReportMaker {
	
	
	
	//keyboard
    public final byte HID_KEY_A                = 0x04;
    /**
     * Letter usages run without gaps from A at 0x04 to Z at 0x1D; makeKeyEvent adds an Android
     * offset to HID_KEY_A, so this run must stay contiguous.
     */
    public final byte HID_KEY_B                = 0x05;
    public final byte HID_KEY_C                = 0x06;
    public final byte HID_KEY_D                = 0x07;
    public final byte HID_KEY_E                = 0x08;
    public final byte HID_KEY_F                = 0x09;
    public final byte HID_KEY_G                = 0x0A;
    public final byte HID_KEY_H                = 0x0B;
    public final byte HID_KEY_I                = 0x0C;
    public final byte HID_KEY_J                = 0x0D;
    public final byte HID_KEY_K                = 0x0E;
    public final byte HID_KEY_L                = 0x0F;
    public final byte HID_KEY_M                = 0x10;
    public final byte HID_KEY_N                = 0x11;
    public final byte HID_KEY_O                = 0x12;
    public final byte HID_KEY_P                = 0x13;
    public final byte HID_KEY_Q                = 0x14;
    public final byte HID_KEY_R                = 0x15;
    public final byte HID_KEY_S                = 0x16;
    public final byte HID_KEY_T                = 0x17;
    public final byte HID_KEY_U                = 0x18;
    public final byte HID_KEY_V                = 0x19;
    public final byte HID_KEY_W                = 0x1A;
    public final byte HID_KEY_X                = 0x1B;
    public final byte HID_KEY_Y                = 0x1C;
    public final byte HID_KEY_Z                = 0x1D;

    /**
     * Digits 1 to 9 are contiguous at 0x1E to 0x26, and 0 follows them at 0x27 rather than coming
     * first.
     */
    public final byte HID_KEY_ONE              = 0x1E;  // Keyboard 1 and !
    public final byte HID_KEY_TWO              = 0x1F;  // Keyboard 2 and @
    public final byte HID_KEY_THREE            = 0x20;  // Keyboard 3 and #
    public final byte HID_KEY_FOUR             = 0x21;  // Keyboard 4 and $
    public final byte HID_KEY_FIVE             = 0x22;  // Keyboard 5 and %
    public final byte HID_KEY_SIX              = 0x23;  // Keyboard 6 and ^
    public final byte HID_KEY_SEVEN            = 0x24;  // Keyboard 7 and &
    public final byte HID_KEY_EIGHT            = 0x25;  // Keyboard 8 and *
    public final byte HID_KEY_NINE             = 0x26;  // Keyboard 9 and (
    public final byte HID_KEY_ZERO             = 0x27;  // Keyboard 0 and )
    public final byte HID_KEY_ENTER            = 0x28;
    /**
     * RETURN repeats ENTER's 0x28, as SPACE repeats SPACEBAR's 0x2C, so either name yields the
     * same report byte.
     */
    public final byte HID_KEY_RETURN           = 0x28;  // Keyboard Return (ENTER)
    public final byte HID_KEY_ESCAPE           = 0x29;  // Keyboard ESCAPE
    public final byte HID_KEY_BACKSPACE        = 0x2A;  // Keyboard DELETE (Backspace)
    public final byte HID_KEY_TAB              = 0x2B;  // Keyboard Tab
    public final byte HID_KEY_SPACEBAR         = 0x2C;
    public final byte HID_KEY_SPACE            = 0x2C;  // Keyboard Spacebar
    public final byte HID_KEY_MINUS            = 0x2D;  // Keyboard - and _
    public final byte HID_KEY_EQUALS           = 0x2E;  // Keyboard = and +
    public final byte HID_KEY_LEFT_BRACKET     = 0x2F;  // Keyboard [ and {
    public final byte HID_KEY_RIGHT_BRACKET    = 0x30;  // Keyboard ] and }
    public final byte HID_KEY_BACKSLASH        = 0x31;  // Keyboard \ and |
    public final byte HID_KEY_POUND            = 0x32;  // Keyboard Non-US # and ~
    public final byte HID_KEY_SEMICOLON        = 0x33;  // Keyboard ; and :
    public final byte HID_KEY_QUOTE            = 0x34;  // Keyboard ' and "
    public final byte HID_KEY_GRAVE_ACCENT     = 0x35;  // Keyboard ` and ~
    public final byte HID_KEY_COMMA            = 0x36;  // Keyboard , and <
    public final byte HID_KEY_PERIOD           = 0x37;  // Keyboard . and >
    public final byte HID_KEY_FORWARD_SLASH    = 0x38;  // Keyboard / and ?
    public final byte HID_KEY_CAPS_LOCK        = 0x39;  // Keyboard Caps Lock

    /**
     * F1 to F12 are contiguous at 0x3A to 0x45, which the offset arithmetic in makeKeyEvent
     * depends on.
     */
    public final byte HID_KEY_F1               = 0x3A;  // Keyboard F1
    public final byte HID_KEY_F2               = 0x3B;  // Keyboard F2
    public final byte HID_KEY_F3               = 0x3C;  // Keyboard F3
    public final byte HID_KEY_F4               = 0x3D;  // Keyboard F4
    public final byte HID_KEY_F5               = 0x3E;  // Keyboard F5
    public final byte HID_KEY_F6               = 0x3F;  // Keyboard F6
    public final byte HID_KEY_F7               = 0x40;  // Keyboard F7
    public final byte HID_KEY_F8               = 0x41;  // Keyboard F8
    public final byte HID_KEY_F9               = 0x42;  // Keyboard F9
    public final byte HID_KEY_F10              = 0x43;  // Keyboard F10
    public final byte HID_KEY_F11              = 0x44;  // Keyboard F11
    public final byte HID_KEY_F12              = 0x45;  // Keyboard F12
    public final byte HID_KEY_PRINT_SCREEN     = 0x46;
    public final byte HID_KEY_SCROLL_LOCK      = 0x47;
    public final byte HID_KEY_PAUSE            = 0x48;
    public final byte HID_KEY_INSERT           = 0x49;
    public final byte HID_KEY_HOME             = 0x4A;
    public final byte HID_KEY_PAGE_UP          = 0x4B;
    public final byte HID_KEY_DELETE           = 0x4C;
    public final byte HID_KEY_END              = 0x4D;
    public final byte HID_KEY_PAGE_DOWN        = 0x4E;
    public final byte HID_KEY_RIGHT_ARROW      = 0x4F;  // Keyboard Right Arrow
    public final byte HID_KEY_LEFT_ARROW       = 0x50;  // Keyboard Left Arrow
    public final byte HID_KEY_DOWN_ARROW       = 0x51;  // Keyboard Down Arrow
    public final byte HID_KEY_UP_ARROW         = 0x52;  // Keyboard Up Arrow
    public final byte HID_KEY_KEYPAD_NUMLOCK   = 0x53;  // Keypad Num Lock and Clear
    public final byte HID_KEY_KEYPAD_FORWARD_SLASH    = 0x54;  // Keypad /
    public final byte HID_KEY_KEYPAD_ASTERISK   = 0x55;  // Keypad *
    public final byte HID_KEY_KEYPAD_MINUS   = 0x56;  // Keypad -
    public final byte HID_KEY_KEYPAD_PLUS  = 0x57;  // Keypad +
    public final byte HID_KEY_KEYPAD_ENTER     = 0x58;  // Keypad ENTER
    public final byte HID_KEY_KEYPAD_ONE       = 0x59;  // Keypad 1 and End
    public final byte HID_KEY_KEYPAD_TWO       = 0x5A;  // Keypad 2 and Down Arrow
    public final byte HID_KEY_KEYPAD_THREE     = 0x5B;  // Keypad 3 and PageDn
    public final byte HID_KEY_KEYPAD_FOUR      = 0x5C;  // Keypad 4 and Left Arrow
    public final byte HID_KEY_KEYPAD_FIVE      = 0x5D;  // Keypad 5
    public final byte HID_KEY_KEYPAD_SIX       = 0x5E;  // Keypad 6 and Right Arrow
    public final byte HID_KEY_KEYPAD_SEVEN     = 0x5F;  // Keypad 7 and Home
    public final byte HID_KEY_KEYPAD_EIGHT     = 0x60;  // Keypad 8 and Up Arrow
    public final byte HID_KEY_KEYPAD_NINE      = 0x61;  // Keypad 9 and PageUp
    public final byte HID_KEY_KEYPAD_ZERO      = 0x62;  // Keypad 0 and Insert
    public final byte HID_KEY_KEYPAD_PERIOD    = 0x63;  // Keypad . and Delete
    public final byte HID_KEY_KEYPAD_BACKSLASH = 0x64;  // Keypad \ and |
    public final byte HID_KEY_APPLICATION      = 0x65;  // Keyboard Application
    public final byte HID_KEY_POWER            = 0x66;  // Keyboard Power
    public final byte HID_KEY_KEYPAD_EQUALS    = 0x67;  // Keypad =
    public final byte HID_KEY_F13              = 0x68;  // Keyboard F13
    public final byte HID_KEY_F14              = 0x69;  // Keyboard F14
    public final byte HID_KEY_F15              = 0x6A;  // Keyboard F15
    public final byte HID_KEY_F16              = 0x6B;  // Keyboard F16
    public final byte HID_KEY_F17              = 0x6C;  // Keyboard F17
    public final byte HID_KEY_F18              = 0x6D;  // Keyboard F18
    public final byte HID_KEY_F19              = 0x6E;  // Keyboard F19
    public final byte HID_KEY_F20              = 0x6F;  // Keyboard F20
    public final byte HID_KEY_F21              = 0x70;  // Keyboard F21
    public final byte HID_KEY_F22              = 0x71;  // Keyboard F22
    public final byte HID_KEY_F23              = 0x72;  // Keyboard F23
    public final byte HID_KEY_F24              = 0x73;  // Keyboard F24

    // Modifier keys

    public final byte HID_KEY_LEFT_CONTROL     = (byte)0xE0;
    /**
     * Modifier usages are above 0x7F, so they need the byte cast and are stored as negative
     * values, for example 0xE0 as -32; makeKeyEvent writes none of them.
     */
    public final byte HID_KEY_CONTROL          = (byte)0xE0;
    public final byte HID_KEY_LEFT_SHIFT       = (byte)0xE1;
    public final byte HID_KEY_SHIFT            = (byte)0xE1;
    public final byte HID_KEY_LEFT_ALT         = (byte)0xE2;
    public final byte HID_KEY_ALT              = (byte)0xE2;
    public final byte HID_KEY_OPTION           = (byte)0xE2;  // Macintosh
    public final byte HID_KEY_LEFT_GUI         = (byte)0xE3;
    public final byte HID_KEY_GUI              = (byte)0xE3;
    public final byte HID_KEY_WINDOWS          = (byte)0xE3;
    public final byte HID_KEY_COMMAND          = (byte)0xE3;  // Macintosh
    public final byte HID_KEY_RIGHT_CONTROL    = (byte)0xE4;
    public final byte HID_KEY_RIGHT_SHIFT      = (byte)0xE5;
    public final byte HID_KEY_RIGHT_ALT        = (byte)0xE6;
    public final byte HID_KEY_RIGHT_GUI        = (byte)0xE7;
	
	private int button = 1;
	/**
	 * The ID in byte 0 lets the receiver tell the four report layouts apart.
	 */
	private final byte KEYBOARD_REPORT_ID = 1;
	private final byte MOUSE_REPORT_ID = 2;
	private final byte JOYSTICK_REPORT_ID = 3;
	private final byte TOUCH_REPORT_ID = 4;
	
	/**
	 * Sizes count the ID byte; touch is 1 ID byte plus 5 contacts of 8 bytes plus 2 counter bytes
	 * plus 1 count byte, which is 44.
	 */
	private final byte KEYBOARD_REPORT_SIZE = 8;
	private final byte MOUSE_REPORT_SIZE = 5;
	private final byte JOYSTICK_REPORT_SIZE = 8;
	private final byte TOUCH_REPORT_SIZE = 44;
	
	/**
	 * Touch scan counter. It starts at 1 and grows by one per touch report, and only its low 16
	 * bits are written, so a value of 65536 is sent as 0.
	 */
	private int motionCount = 1;
	
	/**
	 * One buffer per report kind, allocated once in the constructor and reused on every call
	 * instead of allocating a new array.
	 */
	private byte[] mMotionData;
	private byte[] mKeyData;
	private byte[] mJoystickData;
	private byte[] mMouseData;
	
	public ReportMaker(){
		mMotionData=new byte[TOUCH_REPORT_SIZE];
		mKeyData=new byte[KEYBOARD_REPORT_SIZE];
		mJoystickData=new byte[JOYSTICK_REPORT_SIZE];
		mMouseData=new byte[MOUSE_REPORT_SIZE];
	}
	/**
	 * Zeroes the array in place. Every make method calls it first, so no key, bit or contact from
	 * the previous report survives. An empty array is left unchanged, and a null one throws
	 * NullPointerException at data.length.
	 */
	public void reset(byte[] data) {
    	for (int i = 0; i < data.length; i++)
    		data[i] = 0;
    }
	private byte modifier_bit(byte modifier,byte key){
		return 0;
	}
	/**
	 * Builds an 8-byte keyboard report with the ID in byte 0 and at most one key usage in byte 3,
	 * while bytes 1, 2 and 4 to 7 stay zero. A key-up or any other action returns the ID followed
	 * by zeros, which reports that no key is held.
	 */
	public byte[] makeKeyEvent(KeyEvent event){
		reset(mKeyData);
		mKeyData[0]=KEYBOARD_REPORT_ID;
		if(event.getAction()==KeyEvent.ACTION_DOWN){
			// The key goes out as its HID usage, not its Android key code. A key without a usage
			// here leaves the slot empty.
			int keyCode = event.getKeyCode();
			// Android letter codes run without gaps from KEYCODE_A, so the usage is an offset from
			// HID_KEY_A. KEYCODE_C is two past KEYCODE_A and gives 0x04 + 2 = 0x06, which is
			// HID_KEY_C. The cast is needed because byte plus int is an int.
			if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
				mKeyData[3] = (byte)(HID_KEY_A + keyCode - KeyEvent.KEYCODE_A);
			} else if (keyCode >= KeyEvent.KEYCODE_1 && keyCode <= KeyEvent.KEYCODE_9) {
				// Only 1 to 9 take this path, because Android places KEYCODE_0 before KEYCODE_1
				// while the usage for 0 comes after 9; 0 is therefore handled in the switch.
				// KEYCODE_5 gives 0x1E + 4 = 0x22.
				mKeyData[3] = (byte)(HID_KEY_ONE + keyCode - KeyEvent.KEYCODE_1);
			} else if (keyCode >= KeyEvent.KEYCODE_F1 && keyCode <= KeyEvent.KEYCODE_F12) {
				// Function keys are contiguous on both sides; F5 gives 0x3A + 4 = 0x3E.
				mKeyData[3] = (byte)(HID_KEY_F1 + keyCode - KeyEvent.KEYCODE_F1);
			} else {
				// The remaining keys map one to one. Android's DEL is the backspace key and
				// FORWARD_DEL is the delete key, and the D-pad keys map to the arrow usages.
				switch (keyCode) {
				case KeyEvent.KEYCODE_0: mKeyData[3] = HID_KEY_ZERO; break;
				case KeyEvent.KEYCODE_ENTER: mKeyData[3] = HID_KEY_ENTER; break;
				case KeyEvent.KEYCODE_ESCAPE: mKeyData[3] = HID_KEY_ESCAPE; break;
				case KeyEvent.KEYCODE_DEL: mKeyData[3] = HID_KEY_BACKSPACE; break;
				case KeyEvent.KEYCODE_TAB: mKeyData[3] = HID_KEY_TAB; break;
				case KeyEvent.KEYCODE_SPACE: mKeyData[3] = HID_KEY_SPACE; break;
				case KeyEvent.KEYCODE_MINUS: mKeyData[3] = HID_KEY_MINUS; break;
				case KeyEvent.KEYCODE_EQUALS: mKeyData[3] = HID_KEY_EQUALS; break;
				case KeyEvent.KEYCODE_LEFT_BRACKET: mKeyData[3] = HID_KEY_LEFT_BRACKET; break;
				case KeyEvent.KEYCODE_RIGHT_BRACKET: mKeyData[3] = HID_KEY_RIGHT_BRACKET; break;
				case KeyEvent.KEYCODE_BACKSLASH: mKeyData[3] = HID_KEY_BACKSLASH; break;
				case KeyEvent.KEYCODE_SEMICOLON: mKeyData[3] = HID_KEY_SEMICOLON; break;
				case KeyEvent.KEYCODE_APOSTROPHE: mKeyData[3] = HID_KEY_QUOTE; break;
				case KeyEvent.KEYCODE_GRAVE: mKeyData[3] = HID_KEY_GRAVE_ACCENT; break;
				case KeyEvent.KEYCODE_COMMA: mKeyData[3] = HID_KEY_COMMA; break;
				case KeyEvent.KEYCODE_PERIOD: mKeyData[3] = HID_KEY_PERIOD; break;
				case KeyEvent.KEYCODE_SLASH: mKeyData[3] = HID_KEY_FORWARD_SLASH; break;
				case KeyEvent.KEYCODE_CAPS_LOCK: mKeyData[3] = HID_KEY_CAPS_LOCK; break;
				case KeyEvent.KEYCODE_INSERT: mKeyData[3] = HID_KEY_INSERT; break;
				case KeyEvent.KEYCODE_MOVE_HOME: mKeyData[3] = HID_KEY_HOME; break;
				case KeyEvent.KEYCODE_PAGE_UP: mKeyData[3] = HID_KEY_PAGE_UP; break;
				case KeyEvent.KEYCODE_FORWARD_DEL: mKeyData[3] = HID_KEY_DELETE; break;
				case KeyEvent.KEYCODE_MOVE_END: mKeyData[3] = HID_KEY_END; break;
				case KeyEvent.KEYCODE_PAGE_DOWN: mKeyData[3] = HID_KEY_PAGE_DOWN; break;
				case KeyEvent.KEYCODE_DPAD_RIGHT: mKeyData[3] = HID_KEY_RIGHT_ARROW; break;
				case KeyEvent.KEYCODE_DPAD_LEFT: mKeyData[3] = HID_KEY_LEFT_ARROW; break;
				case KeyEvent.KEYCODE_DPAD_DOWN: mKeyData[3] = HID_KEY_DOWN_ARROW; break;
				case KeyEvent.KEYCODE_DPAD_UP: mKeyData[3] = HID_KEY_UP_ARROW; break;
				// Unmapped codes, including shift and the other modifiers, leave byte 3 at zero.
				// Meta state is never read, so a capital letter is sent the same way as its
				// lower-case key.
				default:
					break;
				}
			}
		}
		return mKeyData;
	}
	
	/**
	 * Builds a 5-byte mouse report: byte 1 holds one flag chosen by the action, bytes 2 and 3 hold
	 * the event position, and byte 4 stays zero. Actions other than move, up and outside, such as
	 * ACTION_DOWN, leave byte 1 at zero.
	 */
	public byte[] makeMouseEvent(MotionEvent event){
		reset(mMouseData);
		mMouseData[0]=MOUSE_REPORT_ID;
		switch (event.getAction()) {
		
		case MotionEvent.ACTION_MOVE:
			// Because the buffer was just reset, each report carries exactly one of the flags 2, 1
			// or 4, never a combination.
			mMouseData[1] |= 2;
			break;
		case MotionEvent.ACTION_UP:
			mMouseData[1] |= 1;
			break;
		case MotionEvent.ACTION_OUTSIDE:
			mMouseData[1] |= 4;
			break;

		default:
			break;
		}
		// The float is truncated to an int and then narrowed to its low eight bits as a signed
		// byte, so x = 300.7 becomes 300 and then 44, and x = 200 becomes -56.
		mMouseData[2] = (byte)event.getX();
		mMouseData[3] = (byte)event.getY();
		
		return mMouseData;
	}
	
	/**
	 * Builds an 8-byte joystick report: byte 3 is a hat direction, bytes 1 and 2 are button bit
	 * masks, and bytes 4 to 7 stay zero. Because the buffer is reset on every call, a report
	 * carries only the direction or button of this one event, never anything held from earlier
	 * presses.
	 */
	public byte[] makeJoyStickEvent(KeyEvent event){
		reset(mJoystickData);
		mJoystickData[0] = JOYSTICK_REPORT_ID;
		// 8 is the neutral hat value. It remains for releases, for other actions and for keys that
		// are not directions.
		mJoystickData[3] = 8;
		
		if(event.getAction()==KeyEvent.ACTION_DOWN){
			switch (event.getKeyCode()) {
			// Directions are numbered clockwise from up in 45-degree steps: up 0, up-right 1,
			// right 2, down-right 3, down 4, down-left 5, left 6, up-left 7.
			case KeyEvent.KEYCODE_DPAD_UP:
				mJoystickData[3] = 0;
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				mJoystickData[3] = 2;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				mJoystickData[3] = 4;
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				mJoystickData[3] = 6;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
				mJoystickData[3] = 3;
				break;
			case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
				mJoystickData[3] = 1;
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
				mJoystickData[3] = 5;
				break;
			case KeyEvent.KEYCODE_DPAD_UP_LEFT:
				mJoystickData[3] = 7;
				break;
			// Byte 1 takes A at bit 0 through R1 at bit 7. Byte 2 takes L2 at bit 0, R2 at bit 1,
			// select at bit 2, start at bit 3, mode at bit 4, and the left and right thumb buttons
			// at bits 5 and 6.
			case KeyEvent.KEYCODE_BUTTON_A:
				mJoystickData[1] |=0x01;
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				mJoystickData[1] |=0x02;
				break;
			case KeyEvent.KEYCODE_BUTTON_C:
				mJoystickData[1] |=0x04;
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				mJoystickData[1] |=0x08;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				mJoystickData[1] |=0x10;
				break;
			case KeyEvent.KEYCODE_BUTTON_Z:
				mJoystickData[1] |=0x20;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				mJoystickData[1] |=0x40;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				mJoystickData[1] |=0x80;
				break;
			case KeyEvent.KEYCODE_BUTTON_L2:
				mJoystickData[2] |=0x01;
				break;
			case KeyEvent.KEYCODE_BUTTON_R2:
				mJoystickData[2] |=0x02;
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				mJoystickData[2] |=0x20;
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				mJoystickData[2] |=0x40;
				break;
			case KeyEvent.KEYCODE_BUTTON_START:
				mJoystickData[2] |=0x08;
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				mJoystickData[2] |=0x04;
				break;
			case KeyEvent.KEYCODE_BUTTON_MODE:
				mJoystickData[2] |=0x10;
				break;

			default:
				break;
			}
		}else if (event.getAction()==KeyEvent.ACTION_UP){
			// On release the hat goes back to 8, and the button's bit is cleared with its
			// complement mask, for example 0xfe for A's 0x01 and 0x7f for R1's 0x80. A release
			// therefore always yields the ID, hat 8 and zero buttons.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
			case KeyEvent.KEYCODE_DPAD_DOWN:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_DOWN_RIGHT:
			case KeyEvent.KEYCODE_DPAD_UP_RIGHT:
			case KeyEvent.KEYCODE_DPAD_DOWN_LEFT:
			case KeyEvent.KEYCODE_DPAD_UP_LEFT:
				mJoystickData[3] = 8;
				
				break;
			case KeyEvent.KEYCODE_BUTTON_A:
				// The compound &= narrows its int result back to byte implicitly, so no cast is
				// written here.
				mJoystickData[1]&=0xfe;
				break;
			case KeyEvent.KEYCODE_BUTTON_B:
				mJoystickData[1]&=0xfd;
				break;
			case KeyEvent.KEYCODE_BUTTON_C:
				mJoystickData[1]&=0xfb;
				break;
			case KeyEvent.KEYCODE_BUTTON_X:
				mJoystickData[1]&=0xf7;
				break;
			case KeyEvent.KEYCODE_BUTTON_Y:
				mJoystickData[1]&=0xef;
				break;
			case KeyEvent.KEYCODE_BUTTON_Z:
				mJoystickData[1]&=0xdf;
				break;
			case KeyEvent.KEYCODE_BUTTON_L1:
				mJoystickData[1]&=0xbf;
				break;
			case KeyEvent.KEYCODE_BUTTON_R1:
				mJoystickData[1]&=0x7f;
				break;
			case KeyEvent.KEYCODE_BUTTON_L2:
				mJoystickData[2]&=0xfe;
				break;
			case KeyEvent.KEYCODE_BUTTON_R2:
				mJoystickData[2]&=0xfd;
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBL:
				mJoystickData[2]&=0xdf;
				break;
			case KeyEvent.KEYCODE_BUTTON_THUMBR:
				mJoystickData[2]&=0xbf;
				break;
			case KeyEvent.KEYCODE_BUTTON_START:
				mJoystickData[2]&=0xf7;
				break;
			case KeyEvent.KEYCODE_BUTTON_SELECT:
				mJoystickData[2]&=0xfb;
				break;
			case KeyEvent.KEYCODE_BUTTON_MODE:
				mJoystickData[2]&=0xef;
				break;

			default:
				break;
			}
		}
		
		
		return mJoystickData;
	}
	
	/**
	 * Builds a 44-byte touch report with up to five 8-byte contacts in bytes 1 to 40, the scan
	 * counter in bytes 41 and 42, and the contact count in byte 43. Pointers past the fifth are
	 * dropped, and the slots of absent pointers stay zero.
	 */
	public byte[] makeTouchEvent(View view,MotionEvent event){
		reset(mMotionData);
		mMotionData[0] = TOUCH_REPORT_ID;
		// Contact slot i starts at byte i*8+1, so slot 0 covers bytes 1 to 8 and slot 4 covers
		// bytes 33 to 40.
		for(int i=0;i<5&&i<event.getPointerCount();i++){
			float fx;
			float fy;
			// Without a view the coordinate is only multiplied by 2048. It must therefore already
			// lie in 0 to 1 for the result to stay within 0 to 2048.
			if(view==null){
				fx = event.getX(i)*2048;
				fy = event.getY(i)*2048;
			}else{
				// With a view, the position is scaled to 0 to 2048 across the view's size: x = 250
				// in a 1000-pixel-wide view gives 250*2048/1000 = 512.
				fx = event.getX(i)*2048/view.getWidth();
				fy = event.getY(i)*2048/view.getHeight();
			}
			// The cast truncates toward zero, so 511.9 becomes 511.
			int x = (int)fx;
			int y = (int)fy;
			// The tip byte is 0 only when the masked action is ACTION_UP. Any other action,
			// including a secondary pointer lifting, marks every listed contact 1.
			mMotionData[i*8+1] = (byte)(event.getActionMasked()==MotionEvent.ACTION_UP ? 0:1);
			// The contact number is the loop index, 0 to 4.
			mMotionData[i*8+2] = (byte)i;		
			// Each coordinate is written in two bytes, low byte first, so 512 goes out as 0x00
			// then 0x02.
			mMotionData[i*8+3] = (byte)(x&0xff);
			mMotionData[i*8+4] = (byte)((x>>8)&0xff);
			mMotionData[i*8+5] = (byte)(y&0xff);
			mMotionData[i*8+6] = (byte)((y>>8)&0xff);
			// Bytes 7 and 8 of every contact hold the fixed value 0x30.
			mMotionData[i*8+7] = 0x30;	
			mMotionData[i*8+8] = 0x30;	
		}
		// The counter is also written low byte first, so 300 (0x12C) is sent as 0x2C, 0x01.
		mMotionData[41] = (byte)(motionCount & 0xff);
		mMotionData[42] = (byte)((motionCount>>8)&0xff);
		// The count is capped at 5 to match the number of contact slots filled above.
		mMotionData[43] = (byte)(event.getPointerCount()<=5? event.getPointerCount():5);
		// The counter advances after it is written, so the first touch report carries 1.
		motionCount++;
		return mMotionData;
	}
	/**
	 * Delegates with a null view, so coordinates are only multiplied by 2048.
	 */
	public byte[] makeTouchEvent(MotionEvent event){
		return makeTouchEvent(null,event);
	}
}
