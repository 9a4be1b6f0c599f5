/*
 * Stand-in for libVnet, the native overlay engine that the app loads through JNA.
 * The real engine talks to the other machines of the overlay; this one answers by itself:
 * names under vnet.example get addresses in 198.18.0.0/15 handed out per name (the same name
 * keeps its address), PTR of such an address gives the name back, AAAA has no records, and an
 * ICMP echo request comes back as the echo reply through the PnicCapM callback, as a peer would send it.
 */
#include <stdio.h>
#include <string.h>

typedef void (*answer_cb)(const unsigned char *answer, int length);
typedef void (*rcode_cb)(int rcode);
typedef void (*packet_cb)(const unsigned char *packet, int length);
typedef void (*stop_cb)(void);

static packet_cb pnic;
static char names[1024][256];
static int count;

static int lookup(const char *name)
{
    for (int i = 0; i < count; i++)
        if (strcmp(names[i], name) == 0) return i;
    snprintf(names[count], sizeof names[count], "%s", name);
    return count++;
}

/* The answer to the query in packet: its header and question, then one record of rdata if given. */
static int answer(const unsigned char *packet, int label_length, int rcode, int type,
                  const unsigned char *rdata, int rdlength, unsigned char *out)
{
    const unsigned char *query = packet + (packet[0] & 15) * 4 + 8;
    int length = 12 + label_length + 4;
    memcpy(out, query, length);
    out[2] = 0x84 | (query[2] & 1);
    out[3] = 0x80 | rcode;
    memset(out + 6, 0, 6);
    if (!rdlength) return length;
    unsigned char record[12] = {0xc0, 12, 0, type, 0, 1, 0, 0, 0, 60, 0, rdlength};
    out[7] = 1;
    memcpy(out + length, record, 12);
    memcpy(out + length + 12, rdata, rdlength);
    return length + 12 + rdlength;
}

void AndroidEnVnicDNSWrapper(answer_cb ack, rcode_cb dre, const unsigned char *packet, const char *q_domain,
                             int label_length, int q_type, int id, int port)
{
    unsigned char out[512];
    int n = lookup(q_domain) + 1;
    unsigned char address[4] = {198, 18 + (n >> 16), n >> 8, n};
    ack(out, answer(packet, label_length, 0, 1, address, 4, out));
    dre(0);
}

void AndroidEnVnicAAAADNSWrapper(answer_cb ack, const unsigned char *packet, const char *q_domain,
                                 int label_length, int q_type, int id, int port)
{
    unsigned char out[512];
    ack(out, answer(packet, label_length, 0, 28, NULL, 0, out));
}

/* q_address is the reversed address, as in d.c.b.198 */
void AndroidEnVnicPTRDNSWrapper(answer_cb ack, const unsigned char *packet, const char *q_address, int label_length)
{
    unsigned char out[1024], name[256];
    int a = 0, b = 0, c = 0, d = 0, length = 0;
    sscanf(q_address, "%d.%d.%d.%d", &d, &c, &b, &a);
    int n = ((b - 18) << 16 | c << 8 | d) - 1;
    if (a != 198 || b < 18 || b > 19 || n < 0 || n >= count) {
        ack(out, answer(packet, label_length, 3, 12, NULL, 0, out));
        return;
    }
    for (char *label = names[n], *dot; *label; label = dot + (*dot == '.')) {
        dot = label + strcspn(label, ".");
        name[length] = dot - label;
        memcpy(name + length + 1, label, dot - label);
        length += dot - label + 1;
    }
    name[length++] = 0;
    ack(out, answer(packet, label_length, 0, 12, name, length, out));
}

void AndroidVnicPacWrapper(const unsigned char *packet, const char *destination, int length)
{
    unsigned char reply[16384];
    int header = (packet[0] & 15) * 4;
    if (!pnic || packet[9] != 1 || packet[header] != 8) return;
    memcpy(reply, packet, length);
    memcpy(reply + 12, packet + 16, 4);
    memcpy(reply + 16, packet + 12, 4);
    reply[header] = 0;
    reply[header + 2] = reply[header + 3] = 0;
    unsigned long sum = 0;
    for (int i = header; i < length; i += 2)
        sum += reply[i] << 8 | (i + 1 < length ? reply[i + 1] : 0);
    while (sum >> 16) sum = (sum & 0xffff) + (sum >> 16);
    reply[header + 2] = ~sum >> 8;
    reply[header + 3] = ~sum;
    pnic(reply, length);
}

void AndroidPnicCapMWrapper(packet_cb callback)
{
    pnic = callback;
}

void AndroidEnEndWrapper(stop_cb callback)
{
    callback();
}
