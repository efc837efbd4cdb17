// SystemC source of counter.ast.xml (the syntax tree is written by hand in the format the
// SystemC front-end would write).
#include <systemc.h>

SC_MODULE(Counter) {
  sc_event e;
  int count;
  int hits;
  int step;

  int add(int x) { return x + step; }

  void run() {
    while (true) {
      count++;
      if (count > 3) { count = 0; } else { count = add(count); }
      e.notify(10, SC_NS);
      wait(5, SC_NS);
    }
  }

  void watch() {
    while (true) { wait(e); hits++; }
  }

  void react() { hits = 0; }

  Counter(sc_module_name n, int s) : step(s) {
    SC_THREAD(run);
    SC_THREAD(watch);
    SC_METHOD(react);
    sensitive << e;
    dont_initialize();
  }
};

int sc_main(int argc, char* argv[]) {
  Counter c1("c1", 1);
  Counter c2("c2", 2);
  sc_start(100, SC_NS);
  return 0;
}
