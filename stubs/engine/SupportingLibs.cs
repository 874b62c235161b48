// Stand-in for the helper types of the .NET engine that the Java side names in
// SicsClrController.SupportingLibs. Members that need a Windows window handle do the nearest real
// thing on the Mono form they are given; the Java side finds no handle on X11 (see README).
using System;
using System.Collections.Generic;
using System.Drawing;
using System.IO;
using System.Linq;
using System.Reflection;
using System.Windows.Forms;

namespace SicsClrController.SupportingLibs
{
    public class DependencyPathsHelper
    {
        static readonly Dictionary<string, string> paths = new Dictionary<string, string>();

        // Registers where the assembly of that name lies. The Java side always passes true as the
        // third argument.
        public DependencyPathsHelper(string name, string path, bool register)
        {
            lock (paths)
                paths[name] = path;
        }

        internal static Assembly Load(string name)
        {
            string path;
            lock (paths) {
                if (!paths.TryGetValue(name, out path))
                    return null;
            }
            return File.Exists(path) ? Assembly.LoadFrom(path) : null;
        }
    }

    public static class Logger
    {
        static Action<string> logger;

        public static void SetLogger(Action<string> action)
        {
            logger = action;
        }

        internal static void Log(string line)
        {
            Action<string> action = logger;
            if (action != null)
                action(line);
        }
    }

    public class EmbedControlHelper
    {
        // On Windows the host becomes a child window of parentHandle. A Mono form on X11 cannot
        // be placed in a foreign window, so the host is shown as a window of its own.
        public bool EmbedControl(long parentHandle, Form host)
        {
            host.Show();
            return host.Visible;
        }

        // On Windows the key is posted to the host window with the modifier held. Here an Alt
        // ("Menu") key goes through the form's own mnemonic processing.
        public static void SendKey(Form host, string key, string modifier)
        {
            Message message = Message.Create(host.Handle, modifier == "Menu" ? 0x0106 : 0x0102, new IntPtr(key[0]), IntPtr.Zero);
            host.PreProcessMessage(ref message);
        }

        // Clips the window of that handle to the rectangle, when it is a window of this process.
        public static void SetWindowRgn(long handle, int x, int y, int width, int height)
        {
            Control control = Control.FromHandle(new IntPtr(handle));
            if (control != null)
                control.Region = new Region(new Rectangle(x, y, width, height));
        }
    }

    public class NControlContainerForm : Form
    {
        readonly List<char> javaMnemonics = new List<char>();
        Control firstFocusItem;
        Control lastFocusItem;

        public event EventHandler FocusNextItem;
        public event EventHandler FocusPreviousItem;
        public event EventHandler AnywhereClicked;

        public long ParentHandle { get; set; }

        // Keys whose Alt mnemonics belong to the Java window; the form does not take them.
        public void RegisterJavaMnemonic(string[] keys)
        {
            javaMnemonics.AddRange(keys.Select(x => char.ToUpperInvariant(x[0])));
        }

        public void SetFocusItems(Control first, Control last)
        {
            firstFocusItem = first;
            lastFocusItem = last;
        }

        protected override bool ProcessMnemonic(char charCode)
        {
            return !javaMnemonics.Contains(char.ToUpperInvariant(charCode)) && base.ProcessMnemonic(charCode);
        }

        // Tab past the last item, or Shift+Tab before the first, hands the focus back to Java.
        protected override bool ProcessTabKey(bool forward)
        {
            Control edge = forward ? lastFocusItem : firstFocusItem;
            EventHandler handler = forward ? FocusNextItem : FocusPreviousItem;
            if (edge == null || ActiveControl != edge || handler == null)
                return base.ProcessTabKey(forward);
            handler(this, EventArgs.Empty);
            return true;
        }

        protected override void OnControlAdded(ControlEventArgs e)
        {
            base.OnControlAdded(e);
            e.Control.MouseDown += RaiseAnywhereClicked;
        }

        protected override void OnMouseDown(MouseEventArgs e)
        {
            base.OnMouseDown(e);
            RaiseAnywhereClicked(this, e);
        }

        void RaiseAnywhereClicked(object sender, EventArgs e)
        {
            if (AnywhereClicked != null)
                AnywhereClicked(this, EventArgs.Empty);
        }
    }

    public static class FocusHelper
    {
        public static bool IsForegroundWindow(Form form)
        {
            return Form.ActiveForm == form;
        }

        // Focuses the control of that handle, when it is a window of this process.
        public static void SetFocus(long handle)
        {
            Control control = Control.FromHandle(new IntPtr(handle));
            if (control != null)
                control.Focus();
        }

        public static void BringWindowToFront(Form form)
        {
            form.BringToFront();
            form.Activate();
        }
    }
}
