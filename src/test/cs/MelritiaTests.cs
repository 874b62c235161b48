// Test data: .NET types for the jobs that the .NET Framework has no type to show.
using System;
using System.Runtime.CompilerServices;

namespace MelritiaTests
{
    public class Sample
    {
        public static int Counter;
        public string Label = "initial";

        public event Action<string, int> Notified;
        public event Func<int, int> Asked;

        public void Notify(string text, int number)
        {
            if (Notified != null)
                Notified(text, number);
        }

        public int Ask(int question)
        {
            return Asked != null ? Asked(question) : -1;
        }

        public static void Divide(int dividend, out int quotient, int divisor, ref int remainder)
        {
            quotient = dividend / divisor;
            remainder = dividend % divisor;
        }

        public string Describe<T>(T value)
        {
            return typeof(T).Name + ":" + value;
        }
    }

    public static class Thrower
    {
        public static void Fail()
        {
            try {
                Inner("inner");
            } catch (Exception e) {
                throw new InvalidOperationException("outer", e);
            }
        }

        // The inner exception is never thrown, so it has no stack trace.
        public static void FailWrapped()
        {
            throw new InvalidOperationException("wrapped", new FormatException("never thrown"));
        }

        // Not inlined, so that the inner exception's own stack trace names this method.
        [MethodImpl(MethodImplOptions.NoInlining)]
        static void Inner(string what)
        {
            throw new ArgumentException(what);
        }
    }
}

// The .NET side of the Java enum com.melritia.tests.EnumsIT.Shade, for NEnum.fromJavaEnum.
namespace com.melritia.tests
{
    public class EnumsIT
    {
        public enum Shade
        {
            Light = 1,
            Dark = 7
        }
    }
}
