/*
 * Stand-in for libVnet, the overlay engine: each name under vnet.example gets its own address in
 * 198.18.0.0/15, PTR gives it back, AAAA has none, an ICMP echo request comes back as a reply.
 */
#include <stdio.h>
#include <string.h>

typedef void (*bytes_cb)(const unsigned char *bytes, int length);
typedef void (*int_cb)(int value);

static bytes_cb pnic;
static unsigned char names[1024][256]; /* in wire form, as the queries ask */
static int count;

/* The query's header and question, then one record if given */
static int answer(const unsigned char *packet, int label_length, int rcode, int type,
                  const unsigned char *rdata, int rdlength, unsigned char *out)
{
    const unsigned char *query = packet + (packet[0] & 15) * 4 + 8;
    int length = 12 + label_length + 4;
    unsigned char record[12] = {0xc0, 12, 0, type, 0, 1, 0, 0, 0, 60, 0, rdlength};
    memcpy(out, query, length);
    out[2] = 0x84 | (query[2] & 1);
    out[3] = 0x80 | rcode;
    memset(out + 6, 0, 6);
    if (!rdlength) return length;
    out[7] = 1;
    memcpy(out + length, record, 12);
    memcpy(out + length + 12, rdata, rdlength);
    return length + 12 + rdlength;
}

void AndroidEnVnicDNSWrapper(bytes_cb ack, int_cb dre, const unsigned char *packet, const char *q_domain,
                             int label_length, int q_type, int id, int port)
{
    unsigned char out[512];
    const unsigned char *name = packet + (packet[0] & 15) * 4 + 8 + 12;
    int n = 1;
    while (n <= count && memcmp(names[n - 1], name, label_length)) n++;
    if (n > count) memcpy(names[count++], name, label_length);
    unsigned char address[4] = {198, 18 + (n >> 16), n >> 8, n};
    ack(out, answer(packet, label_length, 0, 1, address, 4, out));
    dre(0);
}

void AndroidEnVnicAAAADNSWrapper(bytes_cb ack, const unsigned char *packet, const char *q_domain,
                                 int label_length, int q_type, int id, int port)
{
    unsigned char out[512];
    ack(out, answer(packet, label_length, 0, 28, NULL, 0, out));
}

/* q_address is the address reversed: d.c.b.198 */
void AndroidEnVnicPTRDNSWrapper(bytes_cb ack, const unsigned char *packet, const char *q_address, int label_length)
{
    unsigned char out[1024];
    int a = 0, b = 0, c = 0, d = 0;
    sscanf(q_address, "%d.%d.%d.%d", &d, &c, &b, &a);
    int n = ((b - 18) << 16 | c << 8 | d) - 1;
    if (a != 198 || b < 18 || b > 19 || n < 0 || n >= count)
        ack(out, answer(packet, label_length, 3, 12, NULL, 0, out));
    else
        ack(out, answer(packet, label_length, 0, 12, names[n], strlen((char *) names[n]) + 1, out));
}

void AndroidVnicPacWrapper(const unsigned char *packet, const char *destination, int length)
{
    unsigned char reply[16384];
    int header = (packet[0] & 15) * 4;
    if (!pnic || packet[9] != 1 || packet[header] != 8) return;
    memcpy(reply, packet, length);
    memcpy(reply + 12, packet + 16, 4);
    memcpy(reply + 16, packet + 12, 4);
    unsigned sum = (packet[header + 2] << 8 | packet[header + 3]) + 0x800;
    sum += sum >> 16;
    reply[header] = 0;
    reply[header + 2] = sum >> 8;
    reply[header + 3] = sum;
    pnic(reply, length);
}

void AndroidPnicCapMWrapper(bytes_cb callback)
{
    pnic = callback;
}

void AndroidEnEndWrapper(void (*callback)(void))
{
    callback();
}
