// Stand-in for the .NET engine (scc.melritia.*) of the bridge, run on Mono inside the JVM by the
// stand-in JNI library. It decodes the commands that BinaryStreamProtocol composes, does the work
// with System.Reflection and answers in the form that BinaryStreamProtocol parses (see README).
using System;
using System.Collections.Generic;
using System.Globalization;
using System.IO;
using System.Linq;
using System.Linq.Expressions;
using System.Reflection;
using System.Runtime.CompilerServices;
using System.Text;
using SicsClrController.SupportingLibs;

namespace SicsClrController
{
    public static class Engine
    {
        static readonly CultureInfo Invariant = CultureInfo.InvariantCulture;
        static readonly string[] CommandNames = { "", "loadLibrary", "activate", "loadClass", "createInstance", "invokeMethod",
            "getFieldValue", "getValueByIndex", "getStaticFieldValue", "setFieldValue", "invokeStaticMethod",
            "setStaticFieldValue", "disposeObject", "subscribeInstanceEvent", "setValueByIndex",
            "subscribeInstanceEventWithResult", "callBackResult" };
        // Commands whose second parameter names a type or a member.
        static readonly byte[] NamedCommands = { 3, 5, 6, 8, 9, 10, 11, 13, 15 };
        static readonly Dictionary<string, Type> JavaTypes = new Dictionary<string, Type> {
            { "java.lang.Integer", typeof(int) }, { "java.lang.Short", typeof(short) }, { "java.lang.Long", typeof(long) },
            { "java.lang.String", typeof(string) }, { "java.lang.Boolean", typeof(bool) }, { "java.lang.Double", typeof(double) },
            { "java.lang.Float", typeof(float) }, { "java.lang.Character", typeof(char) }, { "java.lang.Byte", typeof(byte) },
            { "java.math.BigDecimal", typeof(decimal) }, { "java.math.BigInteger", typeof(ulong) },
            { "sbyte", typeof(sbyte) }, { "uint", typeof(uint) }, { "ushort", typeof(ushort) } };
        static readonly Type[] ValueTypes = { typeof(string), typeof(bool), typeof(char), typeof(sbyte), typeof(byte),
            typeof(short), typeof(ushort), typeof(int), typeof(uint), typeof(long), typeof(ulong), typeof(float),
            typeof(double), typeof(decimal) };
        // The implicit numeric conversions of C#.
        static readonly Dictionary<string, string> Widenings = new Dictionary<string, string> {
            { "SByte", "Int16 Int32 Int64 Single Double Decimal" },
            { "Byte", "Int16 UInt16 Int32 UInt32 Int64 UInt64 Single Double Decimal" },
            { "Int16", "Int32 Int64 Single Double Decimal" },
            { "UInt16", "Int32 UInt32 Int64 UInt64 Single Double Decimal" },
            { "Int32", "Int64 Single Double Decimal" },
            { "UInt32", "Int64 UInt64 Single Double Decimal" },
            { "Int64", "Single Double Decimal" },
            { "UInt64", "Single Double Decimal" },
            { "Char", "UInt16 Int32 UInt32 Int64 UInt64 Single Double Decimal" },
            { "Single", "Double" } };

        static readonly object sync = new object();
        static readonly Dictionary<string, object> objects = new Dictionary<string, object>();
        static readonly HashSet<string> subscriptions = new HashSet<string>();
        static readonly List<Assembly> libraries = new List<Assembly>();
        static readonly List<Type> types = new List<Type>();
        static long lastOid;

        /// <summary>Apartment state given to the JNI init; Mono on Linux has no COM apartments.</summary>
        public static string ApartmentState { get; private set; }

        // Implemented by the JNI library: hands a callback message to JniConnection.ExecuteCallBack
        // or ExecuteCallBackWithResult and returns the latter's answer.
        [MethodImpl(MethodImplOptions.InternalCall)]
        static extern byte[] CallBack(byte[] message, bool withResult);

        public static void Init(string apartmentState)
        {
            ApartmentState = apartmentState;
            AppDomain.CurrentDomain.AssemblyResolve += (sender, e) => DependencyPathsHelper.Load(new AssemblyName(e.Name).Name);
        }

        public static byte[] Execute(byte[] request)
        {
            try {
                var reader = new Reader(request);
                byte command = reader.Byte();
                int count = reader.Int();
                var args = new List<Arg>();
                for (int i = 0; i < count; i++)
                    args.Add(reader.Entry());
                var generics = new List<Arg>();
                while (reader.More)
                    generics.Add(reader.Entry());
                Logger.Log("Engine: " + CommandNames[command] + (NamedCommands.Contains(command) ? " " + args[1].Value : ""));
                return Run(command, args, generics);
            } catch (TargetInvocationException e) {
                Exception thrown = e.InnerException;
                return Reply("exceptionReference", new object[] { thrown.ToString(), Store(thrown), thrown.HelpLink, thrown.Message,
                    thrown.Source, FrameworkStackTrace(thrown), thrown.HResult, thrown.GetType().FullName });
            } catch (Exception e) {
                return Reply("exception", e.Message);
            }
        }

        public static byte[] GetFieldValueWired(byte[] fieldName, byte[] oid)
        {
            try {
                object target = Lookup(Encoding.UTF8.GetString(oid));
                return Result(GetMember(target.GetType(), target, Encoding.UTF8.GetString(fieldName)), null);
            } catch (Exception e) {
                return Reply("exception", (e.InnerException ?? e).Message);
            }
        }

        public static byte[] GetValueByIndexWired(byte[] oid, byte[] index)
        {
            try {
                return Result(GetIndex(Lookup(Encoding.UTF8.GetString(oid)), new Reader(index).Entry()), null);
            } catch (Exception e) {
                return Reply("exception", (e.InnerException ?? e).Message);
            }
        }

        static byte[] Run(byte command, List<Arg> a, List<Arg> generics)
        {
            switch (command) {
            case 1:
                return Reply("libraryReference", AddLibrary(LoadLibrary(a)));
            case 2:
                // The licence server stand-in refuses every activation.
                return Reply("activationResult", false, "Activation refused by the licence server for '" + a[1].Value + "'.");
            case 3: {
                Assembly scope = a[0].Value is int ? libraries[(int) a[0].Value] : null;
                Type type = FindType((string) a[1].Value, scope);
                if (generics.Count > 0)
                    type = type.MakeGenericType(generics.Select(ToType).ToArray());
                return Reply("classReference", TypeId(type));
            }
            case 4:
                return Reply("instanceReference", Store(Create(types[(int) a[0].Value], a.Skip(1).ToList())));
            case 5: {
                object target = Lookup((string) a[0].Value);
                return Invoke(target.GetType(), target, (string) a[1].Value, a.Skip(2).ToList(), generics);
            }
            case 6: {
                object target = Lookup((string) a[0].Value);
                return Result(GetMember(target.GetType(), target, (string) a[1].Value), null);
            }
            case 7:
                return Result(GetIndex(Lookup((string) a[0].Value), a[1]), null);
            case 8:
                return Result(GetMember(types[(int) a[0].Value], null, (string) a[1].Value), null);
            case 9: {
                object target = Lookup((string) a[0].Value);
                SetMember(target.GetType(), target, (string) a[1].Value, a[2]);
                return Reply("value", true);
            }
            case 10:
                return Invoke(types[(int) a[0].Value], null, (string) a[1].Value, a.Skip(2).ToList(), generics);
            case 11:
                SetMember(types[(int) a[0].Value], null, (string) a[1].Value, a[2]);
                return Reply("value", true);
            case 12:
                lock (sync) {
                    foreach (Arg oid in a)
                        objects.Remove((string) oid.Value);
                }
                return Reply("objectDisposed", true);
            case 13:
            case 15:
                Subscribe((string) a[0].Value, (string) a[1].Value, command == 15);
                return Reply("eventSubscribed", true);
            case 14:
                SetIndex(Lookup((string) a[0].Value), a[1], a[2]);
                return Reply("value", true);
            }
            throw new NotSupportedException("Command " + command + " is not implemented.");
        }

        static Assembly LoadLibrary(List<Arg> a)
        {
            string name = (string) a[0].Value;
            if (a.Count > 1)
                return Assembly.Load((byte[]) a[1].Value);
            foreach (string path in new[] { name, name + ".dll" }) {
                if (File.Exists(path))
                    return Assembly.LoadFrom(Path.GetFullPath(path));
            }
#pragma warning disable 618
            Assembly assembly = Assembly.LoadWithPartialName(name) ?? DependencyPathsHelper.Load(name);
#pragma warning restore 618
            if (assembly == null)
                throw new FileNotFoundException("Assembly '" + name + "' cannot be found.");
            return assembly;
        }

        static int AddLibrary(Assembly assembly)
        {
            lock (sync) {
                libraries.Add(assembly);
                return libraries.Count - 1;
            }
        }

        static int TypeId(Type type)
        {
            lock (sync) {
                int id = types.IndexOf(type);
                if (id >= 0)
                    return id;
                types.Add(type);
                return types.Count - 1;
            }
        }

        // By full name in the given assembly or in all loaded ones, else by the short name.
        static Type FindType(string name, Assembly scope)
        {
            Type type = null;
            if (scope == null) {
                try {
                    type = Type.GetType(name);
                } catch (Exception) {
                    // Not a name that Type.GetType reads; the loaded assemblies are searched below.
                }
            }
            IEnumerable<Assembly> assemblies = scope != null ? new[] { scope } : AppDomain.CurrentDomain.GetAssemblies();
            type = type ?? assemblies.Select(x => x.GetType(name)).FirstOrDefault(x => x != null)
                ?? assemblies.SelectMany(ExportedTypes).FirstOrDefault(x => x.Name == name);
            if (type == null)
                throw new TypeLoadException("Type '" + name + "' cannot be found.");
            return type;
        }

        static IEnumerable<Type> ExportedTypes(Assembly assembly)
        {
            try {
                return assembly.GetExportedTypes();
            } catch (Exception) {
                return Type.EmptyTypes;
            }
        }

        static Type ToType(Arg arg)
        {
            return arg.Value as Type ?? FindType((string) arg.Value, null);
        }

        static string Store(object value)
        {
            lock (sync) {
                string oid = (++lastOid).ToString(Invariant);
                objects[oid] = value;
                return oid;
            }
        }

        static object Lookup(string oid)
        {
            lock (sync) {
                object value;
                if (!objects.TryGetValue(oid, out value))
                    throw new KeyNotFoundException("Object '" + oid + "' does not exist in the engine.");
                return value;
            }
        }

        static object Create(Type type, List<Arg> args)
        {
            if (args.Count == 0 && type.IsValueType)
                return Activator.CreateInstance(type);
            object[] values;
            var constructor = (ConstructorInfo) Bind(type.GetConstructors(), args, out values);
            if (constructor == null)
                throw new MissingMethodException("No constructor of '" + type.FullName + "' takes these " + args.Count + " arguments.");
            return constructor.Invoke(values);
        }

        static byte[] Invoke(Type type, object target, string name, List<Arg> args, List<Arg> generics)
        {
            Type[] typeArgs = generics.Select(ToType).ToArray();
            var candidates = new List<MethodBase>();
            foreach (MethodInfo method in type.GetMethods(MemberFlags(target)).Where(x => x.Name == name)) {
                if (typeArgs.Length == 0 && !method.ContainsGenericParameters) {
                    candidates.Add(method);
                } else if (typeArgs.Length > 0 && method.IsGenericMethodDefinition && method.GetGenericArguments().Length == typeArgs.Length) {
                    try {
                        candidates.Add(method.MakeGenericMethod(typeArgs));
                    } catch (ArgumentException) {
                        // The type arguments break the method's constraints.
                    }
                }
            }
            object[] values;
            var chosen = (MethodInfo) Bind(candidates, args, out values);
            if (chosen == null)
                throw new MissingMethodException("No method '" + name + "' of '" + type.FullName + "' takes these " + args.Count + " arguments.");
            object result = chosen.Invoke(target, values);
            var byRefValues = new List<object>();
            for (int i = 0; i < args.Count; i++) {
                if (args[i].ByRef)
                    byRefValues.Add(values[i]);
            }
            return Result(result, byRefValues);
        }

        // Picks the candidate whose parameters take the arguments at the lowest cost: exact types
        // first, then assignable types, then the numeric widenings of C#.
        static MethodBase Bind(IEnumerable<MethodBase> candidates, List<Arg> args, out object[] values)
        {
            MethodBase best = null;
            int bestCost = int.MaxValue;
            foreach (MethodBase candidate in candidates) {
                ParameterInfo[] parameters = candidate.GetParameters();
                if (parameters.Length != args.Count)
                    continue;
                int cost = 0;
                for (int i = 0; i < parameters.Length && cost >= 0; i++) {
                    int argCost = Cost(parameters[i].ParameterType, args[i]);
                    cost = argCost < 0 ? -1 : cost + argCost;
                }
                if (cost >= 0 && cost < bestCost) {
                    best = candidate;
                    bestCost = cost;
                }
            }
            values = best == null ? null : best.GetParameters().Select((p, i) => Convert(args[i], p.ParameterType)).ToArray();
            return best;
        }

        static int Cost(Type parameter, Arg arg)
        {
            if (parameter.IsByRef != arg.ByRef)
                return -1;
            if (parameter.IsByRef)
                parameter = parameter.GetElementType();
            if (arg.Type == null)
                return !parameter.IsValueType || Nullable.GetUnderlyingType(parameter) != null ? 1 : -1;
            if (parameter == arg.Type)
                return 0;
            if (parameter.IsAssignableFrom(arg.Type))
                return 1;
            if (arg.Value != null && Widens(arg.Type, parameter))
                return 2;
            var array = arg.Value as Array;
            if (array != null && parameter.IsArray && array.Cast<object>().All(x => x == null || Cost(parameter.GetElementType(), new Arg(x)) >= 0))
                return 3;
            return -1;
        }

        static bool Widens(Type from, Type to)
        {
            string targets;
            return from.IsPrimitive && Widenings.TryGetValue(from.Name, out targets) && targets.Split(' ').Contains(to.Name);
        }

        static object Convert(Arg arg, Type type)
        {
            if (type.IsByRef)
                type = type.GetElementType();
            if (arg.Value == null || type.IsInstanceOfType(arg.Value))
                return arg.Value;
            var array = arg.Value as Array;
            if (array != null && type.IsArray) {
                Array converted = Array.CreateInstance(type.GetElementType(), array.Length);
                for (int i = 0; i < array.Length; i++)
                    converted.SetValue(Convert(new Arg(array.GetValue(i)), type.GetElementType()), i);
                return converted;
            }
            return System.Convert.ChangeType(arg.Value, type, Invariant);
        }

        static object GetMember(Type type, object target, string name)
        {
            // Mono's own text names parameter types in full; NException parses the Framework's form.
            if (target is Exception && name == "StackTrace")
                return FrameworkStackTrace((Exception) target);
            PropertyInfo property = FindProperty(type, target, name);
            if (property != null)
                return property.GetValue(target, null);
            return FindField(type, target, name).GetValue(target);
        }

        static void SetMember(Type type, object target, string name, Arg value)
        {
            PropertyInfo property = FindProperty(type, target, name);
            if (property != null)
                property.SetValue(target, Assignable(value, property.PropertyType), null);
            else {
                FieldInfo field = FindField(type, target, name);
                field.SetValue(target, Assignable(value, field.FieldType));
            }
        }

        // Public members of the object, or static ones of the type (base types included) without one.
        static BindingFlags MemberFlags(object target)
        {
            return BindingFlags.Public | (target == null ? BindingFlags.Static | BindingFlags.FlattenHierarchy : BindingFlags.Instance);
        }

        static PropertyInfo FindProperty(Type type, object target, string name)
        {
            return type.GetProperties(MemberFlags(target)).FirstOrDefault(x => x.Name == name && x.GetIndexParameters().Length == 0);
        }

        static FieldInfo FindField(Type type, object target, string name)
        {
            FieldInfo field = type.GetField(name, MemberFlags(target));
            if (field == null)
                throw new MissingMemberException("'" + type.FullName + "' has no field or property '" + name + "'.");
            return field;
        }

        static object Assignable(Arg value, Type type)
        {
            if (Cost(type, value) < 0)
                throw new ArgumentException("A value of type '" + (value.Type == null ? "null" : value.Type.FullName) + "' cannot be assigned to '" + type.FullName + "'.");
            return Convert(value, type);
        }

        // Arrays by position, other objects through their default member (Item, Chars, ...).
        static object GetIndex(object target, Arg index)
        {
            var array = target as Array;
            if (array != null)
                return array.GetValue((int) Convert(index, typeof(int)));
            object[] values;
            var getter = (MethodInfo) Bind(Indexers(target).Select(x => x.GetGetMethod()).Where(x => x != null), new List<Arg> { index }, out values);
            if (getter == null)
                throw new MissingMemberException("'" + target.GetType().FullName + "' has no indexer for this index.");
            return getter.Invoke(target, values);
        }

        static void SetIndex(object target, Arg index, Arg value)
        {
            var array = target as Array;
            if (array != null) {
                array.SetValue(Assignable(value, array.GetType().GetElementType()), (int) Convert(index, typeof(int)));
                return;
            }
            object[] values;
            var setter = (MethodInfo) Bind(Indexers(target).Select(x => x.GetSetMethod()).Where(x => x != null), new List<Arg> { index, value }, out values);
            if (setter == null)
                throw new MissingMemberException("'" + target.GetType().FullName + "' has no indexer that takes this index and value.");
            setter.Invoke(target, values);
        }

        static IEnumerable<PropertyInfo> Indexers(object target)
        {
            var member = (DefaultMemberAttribute) Attribute.GetCustomAttribute(target.GetType(), typeof(DefaultMemberAttribute));
            string name = member != null ? member.MemberName : "Item";
            return target.GetType().GetProperties().Where(x => x.Name == name && x.GetIndexParameters().Length == 1);
        }

        static void Subscribe(string oid, string name, bool withResult)
        {
            object target = Lookup(oid);
            EventInfo info = target.GetType().GetEvent(name);
            if (info == null)
                throw new MissingMemberException("'" + target.GetType().FullName + "' has no event '" + name + "'.");
            lock (sync) {
                // Java asks again for every listener it adds; one handler serves them all.
                if (!subscriptions.Add(oid + "|" + name + "|" + withResult))
                    return;
            }
            info.AddEventHandler(target, MakeDelegate(info.EventHandlerType, oid, name, withResult));
        }

        // A delegate of the given type whose calls go to Java as callbacks [source oid, name, args...].
        static Delegate MakeDelegate(Type delegateType, string sourceOid, string name, bool withResult)
        {
            MethodInfo invoke = delegateType.GetMethod("Invoke");
            ParameterExpression[] parameters = invoke.GetParameters().Select(x => Expression.Parameter(x.ParameterType, x.Name)).ToArray();
            Expression call = Expression.Call(typeof(Engine).GetMethod("Raise", BindingFlags.NonPublic | BindingFlags.Static),
                Expression.Constant(sourceOid), Expression.Constant(name), Expression.Constant(withResult),
                Expression.Constant(invoke.ReturnType, typeof(Type)),
                Expression.NewArrayInit(typeof(object), parameters.Select(x => Expression.Convert(x, typeof(object)))));
            Expression body = invoke.ReturnType == typeof(void) ? call : (Expression) Expression.Convert(call, invoke.ReturnType);
            return Expression.Lambda(delegateType, body, parameters).Compile();
        }

        static object Raise(string sourceOid, string name, bool withResult, Type returnType, object[] args)
        {
            byte[] answer = CallBack(Reply("callBack", new object[] { sourceOid, name }.Concat(args).ToArray()), withResult);
            object result = null;
            if (withResult && answer != null) {
                var reader = new Reader(answer);
                reader.Byte();
                reader.Int();
                Arg arg = reader.Entry();
                result = returnType == typeof(void) ? null : Convert(arg, returnType);
            }
            return result == null && returnType.IsValueType && returnType != typeof(void) ? Activator.CreateInstance(returnType) : result;
        }

        static string FrameworkStackTrace(Exception exception)
        {
            // The .NET Framework form that NException parses: "   at Ns.Type.Method(Int32 x)", with
            // " in File.cs:line 5" where symbols give it; null for an exception never thrown.
            if (exception.StackTrace == null)
                return null;
            var frames = new System.Diagnostics.StackTrace(exception, true).GetFrames() ?? new System.Diagnostics.StackFrame[0];
            return string.Join(Environment.NewLine, frames.Where(x => x.GetMethod() != null && x.GetMethod().DeclaringType != null)
                .Select(x => new { Method = x.GetMethod(), File = x.GetFileName(), Line = x.GetFileLineNumber() })
                .Select(x => "   at " + (x.Method.DeclaringType.IsGenericType ? x.Method.DeclaringType.GetGenericTypeDefinition() : x.Method.DeclaringType).FullName
                    + "." + x.Method.Name + "(" + string.Join(", ", x.Method.GetParameters().Select(p => p.ParameterType.Name + " " + p.Name)) + ")"
                    + (x.File != null ? " in " + x.File + ":line " + x.Line : "")));
        }

        // Objects become references; the values that the Java side reads as values go in a "value" message.
        static byte[] Result(object value, List<object> byRefValues)
        {
            if (value != null && !IsValue(value))
                return Reply("instanceReference", new object[] { Store(value) }, byRefValues);
            return Reply("value", new[] { value }, byRefValues);
        }

        static bool IsValue(object value)
        {
            return value is Enum || value is Array || ValueTypes.Contains(value.GetType());
        }

        static byte[] Reply(string type, params object[] values)
        {
            return Reply(type, values, null);
        }

        static byte[] Reply(string type, object[] values, List<object> byRefValues)
        {
            var writer = new Writer();
            writer.Text(type);
            writer.Int(values.Length);
            foreach (object value in values.Concat(byRefValues ?? new List<object>()))
                Write(writer, value, false);
            return writer.ToArray();
        }

        static void Write(Writer writer, object value, bool asReference)
        {
            if (value == null) {
                writer.Entry("0", new byte[0]);
            } else if (asReference || !IsValue(value)) {
                writer.Entry("ReferenceParameter", Encoding.UTF8.GetBytes(Store(value)));
            } else if (value is int) {
                writer.Entry("Int32", BigEndian(BitConverter.GetBytes((int) value)));
            } else if (value is long) {
                writer.Entry("Int64", BigEndian(BitConverter.GetBytes((long) value)));
            } else if (value is short) {
                writer.Entry("Int16", BigEndian(BitConverter.GetBytes((short) value)));
            } else if (value is bool) {
                writer.Entry("Boolean", new[] { (bool) value ? (byte) 1 : (byte) 0 });
            } else if (value is Enum) {
                writer.Entry("Enum::" + value.GetType().FullName, Encoding.UTF8.GetBytes(value + "::" + System.Convert.ToInt64(value)));
            } else if (value is byte[] || value is sbyte[]) {
                var bytes = new byte[((Array) value).Length];
                Buffer.BlockCopy((Array) value, 0, bytes, 0, bytes.Length);
                writer.Entry("Array::" + value.GetType().Name, bytes);
            } else if (value is Array) {
                Type element = value.GetType().GetElementType();
                bool references = !ValueTypes.Contains(element) && element != typeof(object) && !element.IsEnum && !element.IsArray;
                var array = (Array) value;
                writer.Text("Array::" + (references ? "ReferenceParameter" : element.Name) + "[]");
                writer.Int(array.Length);
                foreach (object item in array)
                    Write(writer, item, references);
            } else {
                string text = value is double ? ((double) value).ToString("R", Invariant)
                    : value is float ? ((float) value).ToString("R", Invariant)
                    : System.Convert.ToString(value, Invariant);
                writer.Entry(value.GetType().Name, Encoding.UTF8.GetBytes(text));
            }
        }

        static byte[] BigEndian(byte[] bytes)
        {
            if (BitConverter.IsLittleEndian)
                Array.Reverse(bytes);
            return bytes;
        }

        // A decoded argument: its value, the .NET type that matches overloads, and whether it is by-ref.
        class Arg
        {
            public object Value;
            public Type Type;
            public bool ByRef;

            public Arg(object value) : this(value, value == null ? null : value.GetType())
            {
            }

            public Arg(object value, Type type)
            {
                Value = value;
                Type = type;
            }
        }

        class Reader
        {
            readonly byte[] data;
            int position;

            public Reader(byte[] data)
            {
                this.data = data;
            }

            public bool More { get { return position < data.Length; } }

            public byte Byte()
            {
                return data[position++];
            }

            public int Int()
            {
                return BitConverter.ToInt32(Take(4), 0);
            }

            byte[] Take(int count)
            {
                var bytes = new byte[count];
                Buffer.BlockCopy(data, position, bytes, 0, count);
                position += count;
                return BigEndian(bytes);
            }

            string Text(int length)
            {
                string text = Encoding.UTF8.GetString(data, position, length);
                position += length;
                return text;
            }

            public Arg Entry()
            {
                string type = Text(Int());
                int length = Int();
                if (type == "[Ljava.lang.Byte;") {
                    var bytes = new byte[length];
                    Buffer.BlockCopy(data, position, bytes, 0, length);
                    position += length;
                    return new Arg(bytes);
                }
                if (type.StartsWith("[")) {
                    // The length is the element count; each element is an entry of its own.
                    Type element;
                    if (!JavaTypes.TryGetValue(type.Substring(2, type.Length - 3), out element))
                        element = typeof(object);
                    Array array = Array.CreateInstance(element, length);
                    for (int i = 0; i < length; i++)
                        array.SetValue(Entry().Value, i);
                    return new Arg(array);
                }
                switch (type) {
                case "0":
                    return new Arg(null);
                case "java.lang.Integer":
                    return new Arg(BitConverter.ToInt32(Take(4), 0));
                case "java.lang.Short":
                    return new Arg(BitConverter.ToInt16(Take(2), 0));
                case "java.lang.Long":
                    return new Arg(BitConverter.ToInt64(Take(8), 0));
                case "instanceReferenceByRef":
                    Arg inner = Entry();
                    inner.ByRef = true;
                    return inner;
                }
                string value = Text(length);
                switch (type) {
                case "java.lang.Byte":
                    return new Arg(unchecked((byte) int.Parse(value, Invariant)));
                case "java.lang.Character":
                    return new Arg(value[0]);
                case "instanceReference":
                    return new Arg(Lookup(value));
                case "typeReference":
                    return new Arg(types[int.Parse(value, Invariant)]);
                case "typeSpecificNull":
                    return new Arg(null, FindType(value, null));
                case "typeSpecificRefNull":
                    return new Arg(null, types[int.Parse(value, Invariant)]);
                }
                Type javaType;
                if (JavaTypes.TryGetValue(type, out javaType))
                    return new Arg(System.Convert.ChangeType(value, javaType, Invariant));
                if (type.StartsWith("Enum::")) {
                    Type enumType = FindType(type.Substring(6), null);
                    string[] parts = value.Split(new[] { "::" }, StringSplitOptions.None);
                    return new Arg(parts[0] != "" ? Enum.Parse(enumType, parts[0]) : Enum.ToObject(enumType, long.Parse(parts[1], Invariant)));
                }
                int separator = type.IndexOf("::");
                if (separator > 0) {
                    // delegate::, delegateRef::, delegateWithResult::, delegateWithResultRef:: with the Java delegate's oid.
                    string kind = type.Substring(0, separator), name = type.Substring(separator + 2);
                    Type delegateType = kind.EndsWith("Ref") ? types[int.Parse(name, Invariant)] : FindType(name, null);
                    return new Arg(MakeDelegate(delegateType, value, delegateType.FullName, kind.StartsWith("delegateWithResult")));
                }
                throw new NotSupportedException("Provided data type is not implemented: " + type);
            }
        }

        class Writer
        {
            readonly MemoryStream stream = new MemoryStream();

            public void Int(int value)
            {
                stream.Write(BigEndian(BitConverter.GetBytes(value)), 0, 4);
            }

            public void Text(string value)
            {
                byte[] bytes = Encoding.UTF8.GetBytes(value);
                Int(bytes.Length);
                stream.Write(bytes, 0, bytes.Length);
            }

            public void Entry(string type, byte[] value)
            {
                Text(type);
                Int(value.Length);
                stream.Write(value, 0, value.Length);
            }

            public byte[] ToArray()
            {
                return stream.ToArray();
            }
        }
    }
}
